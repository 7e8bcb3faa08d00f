package com.weldero.monorail.repositorytools.idlookups;

import com.weldero.monorail.api.util.EncryptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A database lookup that takes its caching from AbstractCachedIDLookup, so the cache is on unless
 * usecache is FALSE.
 */
public class DatabaseIDLookupWithCache extends AbstractCachedIDLookup {

	public static final String DRIVER = "driver";
	public static final String CONNECTION_STRING = "connection";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TABLE_NAME = "tablename";
	public static final String OLDID_FIELD = "oldidfield";
	public static final String NEWID_FIELD = "newidfield";
	public static final String USE_CACHE = "usecache";
	public static final String PRECACHE_QUERY = "precachequery";
	
	String tableName;
	Logger lgr = LogManager.getLogger(this.getClass());
	Connection conn;
	PreparedStatement pstmtOldforNew;
	PreparedStatement pstmtNewforOld;

	public void init(Properties p)	{
		// This must run first, because it sets the cache flag that the preload step checks.
		super.init(p);
		
		String driver = p.getProperty(DRIVER);
		String connectionString = p.getProperty(CONNECTION_STRING);
		String username = p.getProperty(USERNAME);
		// The stored password is decrypted before it is passed to the connection.
		String password = EncryptionUtils.decryptPassword(p.getProperty(PASSWORD));
		// This local is only passed on; the field is set by the eight-argument init.
		String tableName = p.getProperty(TABLE_NAME);
		String oldIDField = p.getProperty(OLDID_FIELD);
		String newIDField = p.getProperty(NEWID_FIELD);
		String preload = p.getProperty(PRECACHE_QUERY);
		
		init(driver, connectionString, username, password, tableName, oldIDField, newIDField, preload);
	}

	/**
	 * Initialize the database
	 * @param driver JDBC driver to use, i.e. oracle.jdbc.OracleDriver
	 * @param connectionString JDBC connection string, i.e. jdbc:oracle:thin:@127.0.0.1:1521:IC
	 * @param username JDBC username
	 * @param password JDBC password
	 * @param tableName Target table to use
	 * @param oldIDField Field containing the old ID
	 * @param newIDField Field containing the new ID
	 * @param preload Optional query returning oldid/newid columns used to fill the cache up front
	 */
	public void init(String driver, String connectionString, String username, String password, String tableName, String oldIDField, String newIDField, String preload)	{
		// Any failure is logged as fatal and not thrown. The table name is stored before the
		// driver loads, so getNotFoundMessage can still name the table.
		try {
			// Save the table name for later
			this.tableName = tableName;

			// Load the driver
			Class.forName(driver);
					
			// Open the connection
			conn = DriverManager.getConnection(connectionString, username, password);
			
			// Create a prepared statement to look up the new ID based on the old
			String sqlNewforOld = "SELECT " + newIDField + " AS id FROM " + tableName + " WHERE " + oldIDField + " = ?";
			// Both queries alias the result column as id, which both lookup methods read by that
			// name.
			pstmtNewforOld = conn.prepareStatement(sqlNewforOld);
			
			// Create a prepared statement to look up the old ID based on the new
			String sqlOldforNew = "SELECT " + oldIDField + " AS id FROM " + tableName + " WHERE " + newIDField + " = ?";
			pstmtOldforNew = conn.prepareStatement(sqlOldforNew);
			
			// Set up the cache
			if (isUseCache()) {
				// If the precache property is set, run the query to get all
				// the old-to-new mappings in a single round-trip
				if (preload != null) {
					try (Statement stmt = conn.createStatement();
							ResultSet rs = stmt.executeQuery(preload)) {
						// The preload query must return columns named oldid and newid; every row is
						// cached in both directions.
						while (rs.next()) {
							String oldID = rs.getString("oldid");
							String newID = rs.getString("newid");
							addToCache(oldID, newID);
						}
					}
				}
			}
		} catch (Exception e) {
			lgr.fatal("Error initializing Database ID Lookup Component", e);
		}
	}
	
	/**
	 * Find the old ID for the specified new ID directly in the database, bypassing the cache.
	 */
	public String getOldIDForNewIDWithoutCache(String newID) {
		try {
			pstmtOldforNew.setString(1, newID);
			ResultSet rs = pstmtOldforNew.executeQuery();
			String id = null;
			if (rs.next()) {
				id = rs.getString("id");
			}
			rs.close();
			return id;
		} catch (Exception e) {
			lgr.error("Error executing lookup for: " + newID, e);
			return null;
		}
	}
	
	
	
	/**
	 * Goes straight to the database. Only the first row is used, and a missing match or any
	 * failure returns null.
	 */
	public String getNewIDForOldIDWithoutCache(String oldID) {
		try {
			pstmtNewforOld.setString(1, oldID);
			ResultSet rs = pstmtNewforOld.executeQuery();
			String id = null;
			if (rs.next()) {
				id = rs.getString("id");
			}
			rs.close();
			return id;
		} catch (Exception e) {
			lgr.error("Error executing lookup for: " + oldID, e);
			return null;
		}
	}

	/**
	 * Closes what init opened, as DatabaseIDLookup does: the statements, then the connection.
	 */
	@Override
	public void deinit() {
		try {
			if (pstmtNewforOld != null) {
				pstmtNewforOld.close();
			}
			if (pstmtOldforNew != null) {
				pstmtOldforNew.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			lgr.fatal("Error in deinit", e);
		}
	}

	/**
	 * When bNewForOld is true, id is an old id.
	 */
	public String getNotFoundMessage(String id, boolean bNewForOld) {
		if (bNewForOld) {
			return "No match found for oldID=" + id + " in table " + tableName;
		} else {
			return "No match found for newID=" + id + " in table " + tableName;
		}
	}
}
