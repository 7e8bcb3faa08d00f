/*
 * Replaces a property's value with the first column of the first row that a configured SQL query
 * returns. init opens one JDBC connection from the db.[connectionInfo].* properties, decrypting
 * the password and turning autocommit off, and prepares a single statement. mapValue binds
 * parameters from the document and runs that statement on each call. It returns the new value and
 * does not write it into the document. A null property skips the query.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class DBLookupMapper extends AbstractPropertyValueMapper {

	Connection _conn;
	PreparedStatement _stmt;
	/**
	 * Stays null when no paramlist is configured; the property's own value is then bound as the
	 * single parameter.
	 */
	String[] _params = null;
	String _defaultValue = null;
	
	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		String connectionName = props.getProperty(propertyPrefix+".connectionInfo");
		String jdbcDriver = props.getProperty("db."+connectionName+".driver");
		String jdbcConnection = props.getProperty("db."+connectionName+".connection");
		String jdbcUsername = props.getProperty("db."+connectionName+".username");
		String jdbcPassword = props.getProperty("db."+connectionName+".password");
		
		try {
			// Obtain our database driver
			Class.forName(jdbcDriver);
			
			// Obtain a connection
			_conn = DriverManager.getConnection(jdbcConnection,jdbcUsername,EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
			
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: "+jdbcDriver+"!");
		}
		
		String sql = null;
		try {
			sql = props.getProperty(propertyPrefix+".sql");
			_stmt = _conn.prepareStatement(sql);
			String params = props.getProperty(propertyPrefix+".paramlist");
			// Names are split on commas and trimmed when used, so "a, b" binds fields a and b to
			// parameters 1 and 2.
			if (params!=null) _params = params.split(",");
			_defaultValue = props.getProperty(propertyPrefix+".defaultValue");
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: "+sql);
		}
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		String currValue = (String)dbo.get(propName);
		try {
			// Only execute lookup if value exists in source property...
			if (dbo.get(propName)!=null) {
				if (_params==null) {
					_stmt.setString(1, (String)dbo.get(propName));
				}
				else {
					for (int ix=0; ix<_params.length; ix++) {
						_stmt.setString(ix+1, (String)dbo.get(_params[ix].trim()));
					}
				}
				// The same prepared statement is reused on every call, and the parameters set just
				// above overwrite the previous call's values.
				ResultSet rslts = _stmt.executeQuery();
				if (rslts.next()) {
					// Only the first row counts, and a SQL NULL in column 1 gives null.
					currValue = rslts.getString(1);
				}
				else {
					// If resultset returns no rows, use the default value if one is configured, otherwise keep the current value
					LogManager.getLogger(getClass()).warn("DBLookup returned no rows for object: "+dbo.get("r_object_id"),null,null);
					// With no row and no defaultValue, the original value stays, so 'X' with no
					// match still returns 'X'.
					if (_defaultValue != null) currValue = _defaultValue;
				}
				rslts.close();
			}
			return currValue;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("Error executing prepared statement");
		}
	}
}
