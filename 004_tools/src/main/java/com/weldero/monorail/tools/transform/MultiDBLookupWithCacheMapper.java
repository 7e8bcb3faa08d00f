/*
 * Looks up values in a relational database through one JDBC prepared statement, writes the
 * returned columns into target properties of a MongoDB object, and caches each result under the
 * values used for the lookup. One of the init overloads must run first. It opens the connection,
 * prepares the SQL and reads the parameter, target and default lists. mapValue and the map
 * overloads all go through mapValueEx. That method builds a key from the lookup values and serves
 * a hit from resultCache; on a miss it binds the same values, runs the statement and caches the
 * row or the defaults. In concat mode the row's columns are joined and translated through
 * resultMapList into the first target only.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Value mapper that updates object properties based on data looked up
 * in a relational database. Query results are cached per parameter
 * combination in an internal hashmap.
 */
public class MultiDBLookupWithCacheMapper extends AbstractPropertyValueMapper {
	
	public final Logger LOGGER = LogManager.getLogger(this.getClass());
	/**
	 * Connection shared by every lookup, opened with autocommit off; the Properties init closes
	 * any earlier one before opening a new one.
	 */
	Connection _conn;
	/**
	 * The one statement reused for every lookup; parameters are bound by position from 1 on each
	 * call before it runs.
	 */
	PreparedStatement _stmt;
	/**
	 * Property names whose values become the statement parameters, in placeholder order; when
	 * null, the mapped property's own value is the single parameter.
	 */
	String[] _params = null;
	/**
	 * Properties that receive the results: column ix+1 of the row goes to target ix.
	 */
	String[] _targets = null;
	/**
	 * One value per target, used when the query finds no row; entries written as NULL in any case
	 * are stored as null.
	 */
	String[] _defaultValues = null;
	/**
	 * Keyed by the length-prefixed lookup values joined with "|"; each entry holds one value per target, in target
	 * order. Entries are only ever added, so each key is queried once and then served from here
	 * for the life of this mapper.
	 */
	HashMap<String, String[]> resultCache = new HashMap<String, String[]>();
	static final String CONCAT_STR = "concat";
	static final int RESULTMAP_NONE = 1;
	static final int RESULTMAP_CONCAT = 2;
	/**
	 * Stays RESULTMAP_NONE unless the resultmapmode property is exactly "concat"; the comparison
	 * is case-sensitive.
	 */
	int resultMapMode = RESULTMAP_NONE;
	ArrayList<Mapping> resultMapList;
	String resultMapDefault;

	/**
	 * Connection details come from keys built on the name in prefix.connectionInfo. For example, a
	 * prefix of "m1" with m1.connectionInfo=src reads db.src.driver, db.src.connection,
	 * db.src.username and db.src.password. The password is passed through
	 * EncryptionUtils.decryptPassword before connecting.
	 */
	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {

		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");
		
		String sql = null;
		try {
			// Loading the driver class registers it so that DriverManager can find a driver for
			// the connection URL.
			Class.forName(jdbcDriver);
			closeConnection();
			_conn = DriverManager.getConnection(
				jdbcConnection, 
				jdbcUsername, 
				EncryptionUtils.decryptPassword(jdbcPassword));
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
			// The statement is prepared before the lists are parsed, so a bad SQL text is reported
			// together with the SQL.
			_stmt = _conn.prepareStatement(sql);
			
			String params = props.getProperty(propertyPrefix + ".paramlist");
			
			_targets = props.getProperty(propertyPrefix + ".targetlist").split(",");
		
			// paramlist is optional; without it the mapped property alone feeds the single
			// placeholder.
			if (params != null) {
				_params = params.split(",");
			}
			
			
			//init the result map
			String resultMap = props.getProperty(propertyPrefix + ".resultmapmode");
			if (CONCAT_STR.equals(resultMap)) {
				resultMapMode = RESULTMAP_CONCAT;
				resultMapList = new ArrayList<Mapping>();

				// .resultmap.0.valuecount must parse as an integer. Entries 0 to count-1 are read,
				// e.g. a count of 2 reads .value.0 and .value.1, and any entry lacking oldvalue or
				// newvalue aborts init. The result map default is the first target's default for a
				// query with no row; the other targets get null.
				int count = Integer.parseInt(props.getProperty(propertyPrefix + ".resultmap.0.valuecount"));
				resultMapDefault = props.getProperty(propertyPrefix + ".resultmap.0.value.default");
				_defaultValues = new String[] { resultMapDefault };
				for (int ix = 0; ix < count; ix++) {
					String oldValue = props.getProperty(propertyPrefix + ".resultmap.0.value." + ix + ".oldvalue");
					String newValue = props.getProperty(propertyPrefix + ".resultmap.0.value." + ix + ".newvalue");
					if (oldValue != null && newValue != null) {
						resultMapList.add(new Mapping(oldValue, newValue));
					}else{
						throw new ValueMapperException("Incomplete/missing values in list at entry " + ix + "!");
					}
				}
			} else {	
				// default case:
				_defaultValues = props.getProperty(propertyPrefix + ".defaultValuelist").split(",");
				
				// Defaults must pair up with targets; for example, targets "a,b" with defaults "x"
				// are rejected here.
				if (_targets.length != _defaultValues.length) {
					throw new ValueMapperException("Target list / Default list length mismatch in mapper definition");
				}

				// For example, defaults "x,null" become {"x", null}, so the second target is set
				// to null when no row is found.
				for (int defIX = 0; defIX < _defaultValues.length; defIX++) {
					if ("NULL".equalsIgnoreCase(_defaultValues[defIX])) {
						_defaultValues[defIX] = null;
					}
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// A statement failure closes the connection that was just opened before the error is
			// reported.
			closeConnection();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: " + sql);
		}
		
	}
	
	/**
	 * Same steps as the Properties variant, but the lists are passed in directly. The default list
	 * may be null and its length is not checked against the targets; at lookup time, targets past
	 * the end of the default list get null.
	 */
	public void init(String driver, String connection, String username, String password, String sql, String paramlist, String targetlist, String defaultValue) throws ValueMapperException {

		try {
			Class.forName(driver);
			_conn = DriverManager.getConnection(connection, username, 
								EncryptionUtils.decryptPassword(password));
			_conn.setAutoCommit(false);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: " + driver + "!");
		}
		
		try {
			LOGGER.info("SQL: " + sql);
			LOGGER.info("Parameter List: " + paramlist);
			LOGGER.info("Target List: " + targetlist);
			_stmt = _conn.prepareStatement(sql);

			if (paramlist != null) {
				_params = paramlist.split(",");
			}
			_targets = targetlist.split(",");
			if(defaultValue!=null){
				_defaultValues = defaultValue.split(",");
				for (int defIX = 0; defIX < _defaultValues.length; defIX++) {
					if ("NULL".equalsIgnoreCase(_defaultValues[defIX])) {
						_defaultValues[defIX] = null;
					}
				}
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			closeConnection();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: " + sql);
		}
		
	}
	
	public void setParameters(String paramlist){
		
	}
	
	
	/**
	 * Resolves a connection name to driver, URL, user and password through the first matching
	 * document in the central MongoDB connection collection, then delegates to the explicit init.
	 * If no document matches, it throws.
	 */
	public void init(String conn, String sql, String paramlist, String targetlist, String defaultValue) throws ValueMapperException{
		
		DBCollection col = StatusSingleton.getStatusSingletonObject().getCentralMongoDB().getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
		BasicDBObject query = new BasicDBObject(EMAUIConstants.CONNECTION_NAME, conn);
		DBCursor cur = col.find(query);

		try {
		if(cur.hasNext()){
			BasicDBObject obj = (BasicDBObject)cur.next();
			init(obj.getString("databaseDriver"), obj.getString("databaseConnection"), obj.getString("databaseUsername"),
					obj.getString("databasePassword"),sql, paramlist, targetlist, defaultValue);
		}else{
			throw new ValueMapperException("No Connection Name found with " + conn + " name.");
		}
		} finally {
			// The cursor is closed even when the delegated init throws.
			cur.close();
		}
		
	}

	/**
	 * Returns the property's value as it was. The lookup results reach the object only through put
	 * calls on its targets.
	 */
	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {

		return mapValueEx(db, dbo, propName, null);
	}
		
	private String mapValueEx(DB db, DBObject dbo, String propName, String[] directParams) throws ValueMapperException {
		//map the source value to the new value
		String currValue = (String) dbo.get(propName);

		try {
			// Each value is length-prefixed in the key and a null value gets its own marker.
			StringBuffer paramList = new StringBuffer();
			// The key comes from the same source that is bound below: the direct values, else the
			// mapped property, else each trimmed _params property.
			if (directParams != null) {
				int dpc = 0;
				for (Object dp : directParams) {
					if (dpc != 0) paramList.append("|");
					dpc++;
					appendKeyPart(paramList, (String) dp);
				}
			}
			else {
				if (_params == null) {
					appendKeyPart(paramList, (String)dbo.get(propName));
				}
				else {
					for (int ip=0;ip<_params.length;ip++) {
						if (ip != 0) paramList.append("|");
						appendKeyPart(paramList, (String)dbo.get(_params[ip].trim()));
					}
				}
			}
			
			// On a hit the cached array is copied onto the targets and the statement is not run.
			if (resultCache.containsKey(paramList.toString())) {
				String[] valuesToSet = resultCache.get(paramList.toString());
				for (int iset=0;iset<_targets.length;iset++) {
					LOGGER.info("[MultiDBLookupWithCache] Cache hit for "+paramList.toString(), (Throwable) null, (String)null );					
					dbo.put(_targets[iset], valuesToSet[iset]);
				}
			} else {
				LOGGER.info("[MultiDBLookupWithCache] No cache hit for "+paramList.toString()+", executing query", (Throwable) null, (String)null );
				
				if (directParams != null) {	
					for (int dpix = 0; dpix < directParams.length; dpix++) {
						// The direct values fill the placeholders in the order given, so their
						// count must match the SQL.
						_stmt.setString(dpix + 1, directParams[dpix]);
					}
				}
				else {
					if (_params == null) {
						_stmt.setString(1, (String)dbo.get(propName));
					}
					else {
						for (int ix=0;ix<_params.length;ix++) {
							_stmt.setString(ix + 1, (String)dbo.get(_params[ix].trim()));
						}
					}	
				}
				// Only the first row is read; any further rows are ignored.
				ResultSet rslts = _stmt.executeQuery();
				// The array is sized per target; in concat mode only index 0 is filled, so the
				// other targets are cached as null.
				String[] valuesToCache = new String[_targets.length];
				if (rslts.next()) {
					LOGGER.debug("[MultiDBLookupWithCache] Results found", (Throwable) null, (String)null );
					if (resultMapMode == RESULTMAP_CONCAT) {
						// As in MultiDBLookupMapper: the columns are joined without a separator,
						// and the first target gets the mapped value.
						StringBuffer sb = new StringBuffer();
						// Columns are appended in order; StringBuffer writes a null column as the
						// text "null". For example, the columns "A" and "B" give "AB".
						int colCount = rslts.getMetaData().getColumnCount();
						for (int j = 1; j <= colCount; j++) {
							sb.append(rslts.getString(j));
						}
						valuesToCache[0] = getNewValueForOldValue(sb.toString());
						dbo.put(_targets[0], valuesToCache[0]);
					} else {
						// The query must return at least as many columns as there are targets,
						// since column ix+1 is read for target ix.
						for (int ix=0;ix<_targets.length;ix++) {
							valuesToCache[ix] = rslts.getString(ix + 1);
							dbo.put(_targets[ix], rslts.getString(ix + 1));
						}
					}
					resultCache.put(paramList.toString(), valuesToCache);
				} else {
					LOGGER.warn("DBLookup returned no rows for object: " + dbo.get("r_object_id"), (Throwable) null, (String)null );
					for (int ix=0;ix<_targets.length;ix++) {
						// For example, targets a,b,c with defaults {"x"} give x, null, null.
						valuesToCache[ix] = (_defaultValues != null && ix < _defaultValues.length) ? _defaultValues[ix] : null;
						dbo.put(_targets[ix], valuesToCache[ix]);
					}
					// A miss is cached too, so the same key never queries again; the defaults are
					// stored with one value per target.
					resultCache.put(paramList.toString(), valuesToCache);
				}
			}
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			// Any JDBC error during binding or execution surfaces as a ValueMapperException, and
			// nothing is cached for that key.
			throw new ValueMapperException("Error executing prepared statement");
		}
		
		return currValue;
	}

	/**
	 * "dummy" matters only when _params is null: then the value of a property named "dummy"
	 * becomes the key and the parameter.
	 */
	public void map(DB db, DBObject dbo) throws ValueMapperException {
		mapValueEx(db, dbo, "dummy", null);
	}
	
	/**
	 * These overloads take the lookup values directly, one to six of them, and skip _params and
	 * the object's own properties; the values become both the key and the parameters.
	 */
	public void map(DB db, DBObject dbo, String value1) throws ValueMapperException {
		String[] directParams = new String[1];
		directParams[0] = value1;
		mapValueEx(db, dbo, "dummy", directParams);
	}
	
	public void map(DB db, DBObject dbo, String value1, String value2) throws ValueMapperException {
		String[] directParams = new String[2];
		directParams[0] = value1;
		directParams[1] = value2;
		mapValueEx(db, dbo, "dummy", directParams);
	}
	
	public void map(DB db, DBObject dbo, String value1, String value2, String value3) throws ValueMapperException {
		String[] directParams = new String[3];
		directParams[0] = value1;
		directParams[1] = value2;
		directParams[2] = value3;
		mapValueEx(db, dbo, "dummy", directParams);
	}

	public void map(DB db, DBObject dbo, String value1, String value2, String value3, String value4) throws ValueMapperException {
		String[] directParams = new String[4];
		directParams[0] = value1;
		directParams[1] = value2;
		directParams[2] = value3;
		directParams[3] = value4;
		mapValueEx(db, dbo, "dummy", directParams);
	}

	public void map(DB db, DBObject dbo, String value1, String value2, String value3, String value4, String value5) throws ValueMapperException {
		String[] directParams = new String[5];
		directParams[0] = value1;
		directParams[1] = value2;
		directParams[2] = value3;
		directParams[3] = value4;
		directParams[4] = value5;
		mapValueEx(db, dbo, "dummy", directParams);
	}

	public void map(DB db, DBObject dbo, String value1, String value2, String value3, String value4, String value5, String value6) throws ValueMapperException {
		String[] directParams = new String[6];
		directParams[0] = value1;
		directParams[1] = value2;
		directParams[2] = value3;
		directParams[3] = value4;
		directParams[4] = value5;
		directParams[5] = value6;
		mapValueEx(db, dbo, "dummy", directParams);
	}

	
	/**
	 * The first entry whose oldValue equals the joined string wins. With no match, the configured
	 * default is used, or the joined string itself if there is none. For example, with
	 * {("AB","X")} and default "Z", "AB" gives X and "CD" gives Z.
	 */
	private String getNewValueForOldValue(String oldValue) {
		for (int ix=0;ix<resultMapList.size();ix++) {
			if (resultMapList.get(ix).getOldValue().equals(oldValue)) {
				return resultMapList.get(ix).getNewValue();
			}
		}
		return resultMapDefault==null ? oldValue : resultMapDefault;
	}

	/**
	 * The length prefix lets values containing "|" produce distinct keys, and the 'N' marker keeps
	 * null apart from the text "null".
	 */
	private static void appendKeyPart(StringBuffer key, String value) {
		if (value == null) {
			key.append('N');
		} else {
			key.append('S').append(value.length()).append(':').append(value);
		}
	}

	/**
	 * Close failures are printed and swallowed, so init carries on and opens the new connection.
	 */
	private void closeConnection() {
		if (_conn != null) {
			try {
				_conn.close();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}
}
