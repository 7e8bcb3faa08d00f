/*
 * Looks up a folder path once, in init, over a JDBC connection and keeps the folder's r_object_id.
 * mapValue then returns that id only for rows whose i_position is "-1" and null for any other row.
 * init opens the connection, reads the id, then rolls back and closes the connection in its
 * finally block. mapValue therefore uses only the cached id, and it needs init to have completed
 * without throwing.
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

public class MoveToFolderMapper extends AbstractPropertyValueMapper {

	/**
	 * Open only while init runs; the finally block in init closes it, so it is never usable from
	 * mapValue.
	 */
	Connection _conn;
	/**
	 * Stays null until init finds the folder row.
	 */
	String folderId;

	@Override
	public void init(Properties props, String propertyPrefix)  throws ValueMapperException {
		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");
		try {
			Class.forName(jdbcDriver);
			// The password property holds an encrypted value that is decrypted just before
			// connecting.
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
			PreparedStatement stmt = _conn.prepareStatement("SELECT r_object_id FROM dm_folder_rp WHERE r_folder_path = ?");
			String folderName = props.getProperty(propertyPrefix + ".foldername");
			stmt.setString(1, folderName);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used. A path that is not found fails init, as
			// mapValue would otherwise return null for every row.
			if (rs.next()) {
				folderId = rs.getString("r_object_id");
				LogManager.getLogger(this.getClass()).info("Folder '"+ folderName +"' found: " + folderId, null, null);
			} else {
				LogManager.getLogger(this.getClass()).error("Error: folder not found for name: " + folderName, null, null);
				throw new ValueMapperException("Folder not found for name: " + folderName);
			}
			// These closes run only when a row was found, since the not-found branch throws before
			// reaching them.
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect searching or cabinet");
		} finally {
			// Runs on success and on every failure after connecting, so the connection never
			// outlives init; the rollback ends the read-only transaction opened once autocommit
			// was turned off.
			try {
				_conn.rollback();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
			try {
				_conn.close();
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			}
		}
	}


	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
			// i_position is compared as a string, so "-1" yields folderId and "-2" yields null; a
			// row with no i_position field throws NullPointerException here.
			if (((String) dbo.get("i_position")).equals("-1") ) {
				return folderId;
			} else {
				return null;
			}
	}

}
