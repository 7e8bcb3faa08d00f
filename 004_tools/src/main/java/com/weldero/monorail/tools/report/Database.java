package com.weldero.monorail.tools.report;

import java.sql.Connection;
import java.sql.DriverManager;

import com.weldero.monorail.api.util.EncryptionUtils;

/**
 * Opens the JDBC connection to the repository database that a consistency check compares against.
 */
public class Database {

	/**
	 * Loads the driver class by name, then connects; the password may be encrypted.
	 */
	public Connection createDBConnection(String driver, String url, String user, String password) throws Exception {
		Class.forName(driver);
		return DriverManager.getConnection(url, user, EncryptionUtils.decryptPassword(password));
	}
}
