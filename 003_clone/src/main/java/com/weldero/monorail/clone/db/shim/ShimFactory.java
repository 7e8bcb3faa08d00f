/*
 * Picks a database shim from the case-insensitive start of the JDBC connection string, then calls
 * init with all five arguments before returning it.
 */
package com.weldero.monorail.clone.db.shim;

public class ShimFactory {

	public static IDatabaseShim getInstance(String driver, String connectionString, String userName, String password,
			String prefix) {
		IDatabaseShim s = null;
		if (connectionString.toLowerCase().startsWith("jdbc:oracle:")) {
			s = new OracleShim();
		} else if (connectionString.toLowerCase().startsWith("jdbc:sqlserver:")) {
			s = new SQLServerShim();
		} else if (connectionString.toLowerCase().startsWith("jdbc:db2:")) {
			s = new DB2Shim();
		} else if (connectionString.toLowerCase().startsWith("jdbc:postgresql:")) {
			s = new PostgresShim();
		} else {
			// Any other prefix throws here, before any shim is created or initialised.
			throw new IllegalArgumentException("Unsupported database connection string: " + connectionString);
		}
		s.init(driver, connectionString, userName, password, prefix);
		return s;
	}
}
