/*
 * Runs a parameterised SQL lookup for each Mongo document and writes the first result row back
 * into the document's fields. Each of the three init variants prepares one statement on a
 * connection that stays open for the mapper's lifetime. mapValue binds parameters from document
 * fields and executes the statement. It then either copies columns to target fields in order or,
 * in concat mode, joins all columns and translates the result through an old/new value list. When
 * no row comes back, targets receive the configured defaults; the return value is always the
 * source property's original value.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.commons.EMAUIConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiDBLookupMapper extends AbstractPropertyValueMapper {

	public final Logger LOGGER = LogManager.getLogger(this.getClass());
	
	/**
	 * Opened by init and reused by every mapValue call; nothing in this class closes the
	 * connection or the statement.
	 */
	Connection _conn;
	PreparedStatement _stmt;
	/**
	 * Null means the statement takes a single parameter taken from the propName field itself.
	 */
	String _params[] = null;
	String _targets[] = null;
	/**
	 * Entries spelled "NULL" in any case are turned into real nulls during init.
	 */
	String[] _defaultValues = null;
	
	static final String CONCAT_STR = "concat";
	
	static final int RESULTMAP_NONE = 1;
	static final int RESULTMAP_CONCAT = 2;
	
	/**
	 * Switches to concat only when the resultmapmode property equals "concat" exactly.
	 */
	int resultMapMode = RESULTMAP_NONE;
	
	/**
	 * Built only in concat mode and null otherwise.
	 */
	ArrayList<Mapping> resultMapList;
	String resultMapDefault;
	
	@Override
	public void init(Properties props, String propertyPrefix)  throws ValueMapperException {
		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");
		String sql = null;
		try {
			Class.forName(jdbcDriver);
			_conn = DriverManager.getConnection(jdbcConnection, jdbcUsername, EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false); 
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: " + jdbcDriver + "!");
		}
		try {
			sql = props.getProperty(propertyPrefix + ".sql");
			_stmt = _conn.prepareStatement(sql);
			String params = props.getProperty(propertyPrefix + ".paramlist");
			// targetlist is required; a missing property makes split throw NullPointerException.
			_targets = props.getProperty(propertyPrefix + ".targetlist").split(",");
			
			if (params != null)
				_params = params.split(",");

			String resultMap = props.getProperty(propertyPrefix + ".resultmapmode");
			
			if (CONCAT_STR.equals(resultMap)){
				resultMapMode = RESULTMAP_CONCAT;
				resultMapList = new ArrayList<Mapping>();
				// Only list 0 is read; valuecount must parse as an integer, or
				// NumberFormatException escapes init.
				int count = Integer.parseInt(props.getProperty(propertyPrefix + ".resultmap.0.valuecount"));
				resultMapDefault = (props.getProperty(propertyPrefix + ".resultmap.0.value.default"));

				for (int ix = 0; ix < count; ix++) {
					String oldValue = props.getProperty(propertyPrefix + ".resultmap.0.value." + ix + ".oldvalue");
					String newValue = props.getProperty(propertyPrefix + ".resultmap.0.value." + ix + ".newvalue");
					// Init aborts at the first entry missing either half.
					if (oldValue == null || newValue == null) {
						throw new ValueMapperException("Incomplete/missing values in list at entry " + ix + "!");
					}
					resultMapList.add(new Mapping(oldValue,newValue));	
				}
			}
			else {
				// Each target needs one default, so targets "a,b" with defaults "x,NULL" put "x"
				// in a and null in b when no row is found.
				_defaultValues = props.getProperty(propertyPrefix + ".defaultValuelist").split(",");
				if (_targets.length != _defaultValues.length) {
					throw new ValueMapperException("Target list / Default list length mismatch in mapper definition");
				}
				for (int defIX=0; defIX<_defaultValues.length; defIX++) {
					if ("NULL".equalsIgnoreCase(_defaultValues[defIX])) {
						_defaultValues[defIX] = null;
					}
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: " + sql);
		}
	}

	/**
	 * Takes connection values directly and leaves resultMapMode at none. paramlist and targetlist
	 * must be non-null, but defaultValue is optional, and there is no length check against the
	 * targets.
	 */
	public void init(String driver, String connection, String username,
			String password, String sql, String paramlist, String targetlist, String defaultValue)  throws ValueMapperException {
		try {
			Class.forName(driver);
			_conn = DriverManager.getConnection(connection, username, EncryptionUtils.decryptPassword(password));
			_conn.setAutoCommit(false); 
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: " + driver + "!");
		}
		try {
			_stmt = _conn.prepareStatement(sql);
			_params = paramlist.split(",");
			_targets = targetlist.split(",");
			
			if (defaultValue != null) {
				_defaultValues = defaultValue.split(",");
				for (int defIX=0; defIX<_defaultValues.length; defIX++) {
					if ("NULL".equalsIgnoreCase(_defaultValues[defIX])) {
						_defaultValues[defIX] = null;
					}
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: " + sql);
		}
	}

	/**
	 * Reads connection settings by name from the central connection collection and delegates to
	 * the eight-argument init. The first match wins, and the cursor is closed even when no match
	 * throws.
	 */
	public void init(String conn, 
			String sql, String paramlist, String targetlist, String defaultValue)  throws ValueMapperException {

		DBCollection col = StatusSingleton.getStatusSingletonObject().getCentralMongoDB()
				.getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
		BasicDBObject query = new BasicDBObject(EMAUIConstants.CONNECTION_NAME, conn);
		DBCursor cur = col.find(query);
		try {
		if (cur.hasNext())
		{
			BasicDBObject obj = (BasicDBObject) cur.next();
			init(obj.getString("databaseDriver"),
					obj.getString("databaseConnection"),
					obj.getString("databaseUsername"),
					obj.getString("databasePassword"),
					sql, paramlist, targetlist, defaultValue);
		}
		else {
			throw new ValueMapperException("No Connection Name found with " + conn + " name.");
		}
		} finally {
			cur.close();
		}
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		String currValue = (String) dbo.get(propName);
		try {
			if (_params == null) {
				LOGGER.debug("DBLookup: param set to "+(String) dbo.get(propName),null, null);
				// Without a paramlist, the field's value goes in as parameter 1, even when it is
				// null.
				_stmt.setString(1, (String) dbo.get(propName));
			}
			else {
				for (int ix=0; ix < _params.length; ix++) {
					// Names are trimmed so "a, b" works; JDBC parameters are 1-based, hence ix+1.
					String param = (String) dbo.get(_params[ix].trim());
					LOGGER.debug("DBLookup: param["+(ix+1)+"] set to "+param,null, null);
					if (param == null) {
						// A missing field is bound as an SQL NULL of type NVARCHAR.
						_stmt.setNull(ix+1, Types.NVARCHAR);
					}
					else {
						_stmt.setString(ix+1, param);
					}
				}
			}
			ResultSet rslts = _stmt.executeQuery();
			
			// Only the first row is used; any further rows are ignored.
			if (rslts.next()) {
				if (resultMapMode == RESULTMAP_NONE) {
					// Column ix+1 goes to target ix; more targets than columns makes getString
					// throw SQLException.
					for (int ix=0; ix < _targets.length; ix++) {
						LOGGER.debug("DBLookup: "+_targets[ix]+" set to "+rslts.getString(ix+1),null, null);
						dbo.put(_targets[ix], rslts.getString(ix+1));
					}
				}
				else if (resultMapMode == RESULTMAP_CONCAT) {
					// Columns are appended with no separator, so "A" and "B" give "AB"; an SQL
					// NULL column appends the text "null".
					StringBuffer sb = new StringBuffer();
					int colCount = rslts.getMetaData().getColumnCount() ;
					for (int j = 1 ; j <= colCount; j++) {
				         sb.append(rslts.getString(j));
					}
					LOGGER.debug("DBLookup: " + _targets[0] + " set to " + getNewValueForOldValue(sb.toString()), null, null);
					dbo.put(_targets[0], getNewValueForOldValue(sb.toString()));
				}
			}
			else {
				LOGGER.warn("DBLookup returned no rows for object: " + dbo.get("r_object_id"), null, null);
				if (this.resultMapMode == RESULTMAP_NONE) {
					// With no defaults configured, the targets are left untouched.
					for (int ix=0; _defaultValues != null && ix < _targets.length; ix++) {
						LOGGER.debug("DBLookup: "+_targets[ix]+" set to "+_defaultValues[ix],null, null);
						dbo.put(_targets[ix], _defaultValues[ix]);
					}
				}
				else // no row found: fall back to the result map default
				{
					LOGGER.debug("DBLookup: "+_targets[0]+" set to "+this.resultMapDefault,null, null);
					dbo.put(_targets[0], resultMapDefault);
				}
			}
			
			// The value was read before the lookup, so when propName is also a target, dbo holds
			// the new value while the old one is returned.
			return currValue;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("Error executing prepared statement");
		}
	}
	
	/**
	 * Linear search where the first exact match wins. With {"AB"->"X"}, "AB" gives "X"; "CD" gives
	 * resultMapDefault, or "CD" itself when that default is null.
	 */
	private String getNewValueForOldValue(String oldValue) {
		for(int ix = 0; ix < resultMapList.size(); ix++ ) {
			if (resultMapList.get(ix).getOldValue().equals(oldValue)) {
				return resultMapList.get(ix).getNewValue();
			}
		}
		return resultMapDefault == null ? oldValue : resultMapDefault;
	}

	
	/**
	 * With a paramlist, "dummy" only affects the ignored return value; without one, the value of a
	 * field named "dummy" is bound as the parameter.
	 */
	public void map(DB db, DBObject dbo) throws ValueMapperException {
		mapValue(db, dbo, "dummy");
	}

}
