/*
 * Finds at init the r_object_id of the cabinet whose object_name matches the configured cabinet
 * name and keeps it. mapValue then returns that id for every object and property, ignoring its
 * arguments. The JDBC connection is used only for that one query and is closed before init
 * returns, so mapValue does not touch the database.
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

public class MoveToCabinetMapper extends AbstractPropertyValueMapper {
	
	Connection _conn;
	/**
	 * Set once by a successful init and returned by every mapValue call.
	 */
	String cabinetId;

	@Override
	public void init (Properties props, String propertyPrefix) throws ValueMapperException {
		
		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");

		try {
			Class.forName(jdbcDriver);
			// The password read from the properties is decrypted before it is passed to the
			// driver.
			_conn = DriverManager.getConnection(jdbcConnection, jdbcUsername, EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException ("JDBC Driver not found: " + jdbcDriver + "!");
		}
		
		try {
			String cabName = props.getProperty (propertyPrefix + ".cabinetname");
			// If several cabinets share the name, only the first row returned is used.
			PreparedStatement stmt = _conn.prepareStatement("SELECT r_object_id FROM dm_cabinet_sp WHERE object_name = ?");
			stmt.setString(1, cabName);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				cabinetId = rs.getString("r_object_id");
				LogManager.getLogger(getClass()).info("Cabinet '" + cabName + "' found: " + cabinetId, null, null);
			} else {
				// A missing cabinet fails init, as mapValue would otherwise return null for every
				// object.
				LogManager.getLogger(getClass()).error("Error: cabinet not found for name: " + cabName, null, null);
				throw new ValueMapperException("Cabinet not found for name: " + cabName);
			}
			rs.close();
			stmt.close();
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException ("DB Statement Info incomplete or incorrect searching or cabinet");
		} finally {
			// Closing the connection also releases any statement and result set still open on it.
			try {
				_conn.close();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		return cabinetId;
	}
}
