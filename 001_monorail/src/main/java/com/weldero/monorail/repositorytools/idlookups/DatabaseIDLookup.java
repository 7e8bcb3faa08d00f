package com.weldero.monorail.repositorytools.idlookups;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Looks up ids in one table over JDBC, with an optional two-way in-memory cache that stays off
 * unless usecache is TRUE.
 */
public class DatabaseIDLookup implements IIDLookup {

	public static final String DRIVER = "driver";
	public static final String CONNECTION_STRING = "connection";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TABLE_NAME = "tablename";
	public static final String OLDID_FIELD = "oldidfield";
	public static final String NEWID_FIELD = "newidfield";
	public static final String USE_CACHE = "usecache";
	public static final String PRECACHE_QUERY = "precachequery";
	
	/**
	 * Off by default here, unlike AbstractCachedIDLookup, where the cache starts on.
	 */
	boolean bUseCache = false;
	Map<String, String> newForOld = new HashMap<String, String>();
	Map<String, String> oldForNew = new HashMap<String, String>();
	
	String tableName;
	Logger lgr = LogManager.getLogger(this.getClass());
	Connection conn;
	PreparedStatement pstmtOldforNew;
	PreparedStatement pstmtNewforOld;

	public void init(Properties p)	{
		String driver = p.getProperty(DRIVER);
		String connectionString = p.getProperty(CONNECTION_STRING);
		String username = p.getProperty(USERNAME);
		// The stored password is decrypted before it is passed to the connection.
		String password = EncryptionUtils.decryptPassword(p.getProperty(PASSWORD));
		// This local is only passed on; the field is set by the nine-argument init.
		String tableName = p.getProperty(TABLE_NAME);
		String oldIDField = p.getProperty(OLDID_FIELD);
		String newIDField = p.getProperty(NEWID_FIELD);
		String cache = p.getProperty(USE_CACHE);
		String preload = p.getProperty(PRECACHE_QUERY);
		
		init(driver, connectionString, username, password, tableName, oldIDField, newIDField, cache, preload);
	}

	/**
	 * A failed load is only logged; init(Properties) still runs with whatever was read.
	 */
	public void init(File f)	{
		Properties p = new Properties();
		try {
			PropertyUtility.loadFrom(p, f);
		} catch (Exception e) {
			lgr.fatal("Error initializing Database ID lookup", e);
		}
		
		// After loading is complete, call the properties-based init()
		init(p);
	}

	public void init(String fn)	{
		init(new File(fn));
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
	 * @param useCache If TRUE, use a cache for most recent accessed queries rather than re-hitting the database
	 * @param preload Optional query returning oldid/newid columns used to fill the cache up front
	 */
	public void init(String driver, String connectionString, String username, String password, String tableName, String oldIDField, String newIDField, String useCache, String preload)	{
		// Any failure is logged as fatal and not thrown, so the fields not reached stay null.
		try {
			// Load the driver
			Class.forName(driver);
			
			// Save the table name for later
			this.tableName = tableName;
			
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
			
			// Check the cache property, enable if needed
			if ("TRUE".equalsIgnoreCase(useCache)) {
				// Only a case-insensitive TRUE turns the cache on, and the preload runs only in
				// that case.
				bUseCache = true;
				// If the precache property is set, run the query to get all
				// the old-to-new mappings in a single round-trip
				if (preload != null) {
					Statement stmt = conn.createStatement();
					// The preload query must return columns named oldid and newid; every row is
					// cached in both directions.
					ResultSet rs = stmt.executeQuery(preload);
					while (rs.next()) {
						String oldID = rs.getString("oldid");
						String newID = rs.getString("newid");
						addToCache(oldID, newID);
					}
					rs.close();
					stmt.close();
				}
			}
		} catch (Exception e) {
			lgr.fatal("Error initializing Database ID Lookup Component", e);
		}
	}
	
	/**
	 * Find the new ID for the specified old ID.  This is presumed to be on the previous import of the same data.
	 */
	public String getNewIDforOldID(String oldID) {
		if (bUseCache) {
			if (newForOld.containsKey(oldID)) {
				return newForOld.get(oldID);
			}
		}
		// If init did not prepare the statement, the exception is caught below and null is
		// returned.
		try {
			pstmtNewforOld.setString(1, oldID);
			ResultSet rs = pstmtNewforOld.executeQuery();
			String id = null;
			// Only the first matching row is used; with no match the result is null.
			if (rs.next()) {
				id = rs.getString("id");
			}
			rs.close();
			// A null result is cached too, so later calls for the same id return null without
			// querying.
			if (bUseCache) {
				addToCache(oldID, id);
			}
			return id;
		} catch (Exception e) {
			lgr.error("Error executing lookup for: " + oldID, e);
			return null;
		}
	}
	
	/**
	 * Find the old ID for the specified new ID.  This is presumed to be on the original source items.
	 */
	public String getOldIDforNewID(String newID) {
		if (bUseCache) {
			if (oldForNew.containsKey(newID)) {
				return oldForNew.get(newID);
			}
		}
		try {
			pstmtOldforNew.setString(1, newID);
			ResultSet rs = pstmtOldforNew.executeQuery();
			String id = null;
			if (rs.next()) {
				id = rs.getString("id");
			}
			rs.close();
			if (bUseCache) {
				addToCache(id, newID);  // Note: ID here is the oldID
			}
			return id;
		} catch (Exception e) {
			lgr.error("Error executing lookup for: " + newID, e);
			return null;
		}
	}
	
	/**
	 * The null checks let this run even if init opened nothing. Statements are closed before the
	 * connection.
	 */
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
	
	private void addToCache(String oldID, String newID)	{
		newForOld.put(oldID, newID);
		oldForNew.put(newID, oldID);
	}
	
	/**
	 * When bNewForOld is true, id is an old id; tableName is null if init failed before setting
	 * it.
	 */
	public String getNotFoundMessage(String id, boolean bNewForOld) {
		if (bNewForOld) {
			return "No match found for oldID=" + id + " in table " + tableName;
		} else {
			return "No match found for newID=" + id + " in table " + tableName;
		}
	}
}
