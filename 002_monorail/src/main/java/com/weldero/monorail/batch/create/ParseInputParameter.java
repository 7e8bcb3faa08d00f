/*
 * Holds the command-line options for a JDBC object-listing run: driver class, connection URL,
 * user, password, a split interval and a storage type and filter used to build the query.
 * parseParameter fills the fields from the argument array, and the subclass then reads them
 * through the getters, so it must run first or the getters return null, or 5000000 for the
 * interval.
 */
package com.weldero.monorail.batch.create;

public class ParseInputParameter {
	
	 
	private String targetJdbcDriver = null;
	private String targetJdbcConnection = null;
	private String userName = null;
	private String password = null;
	/**
	 * Default interval when -sp is absent. The subclass uses it as a modulus, so a value of 0
	 * would throw ArithmeticException there.
	 */
	private int splitByValue = 5000000;
	private String whereClause = null;
	private String storageType = null;
	
	/**
	 * Flags match case-insensitively and each one consumes the following argument through
	 * ++argCount. Unknown arguments are skipped, a repeated flag keeps its last value, and a flag
	 * given as the final argument throws ArrayIndexOutOfBoundsException. For example, "-SP 1000
	 * -st file" sets the interval to 1000 and the storage type to "file".
	 */
	protected void parseParameter(String[] args) {

		for (int argCount = 0; argCount < args.length; argCount++) {
			if (args[argCount].equalsIgnoreCase("-tc")) {
				setTargetJdbcConnection(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-td")) {
				setTargetJdbcDriver(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-tu")) {
				setUserName(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-tp")) {
				setPassword(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-sp")) {
				setSplitByValue(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-wc")) {
				setWhereClause(args[++argCount]);
			} else if (args[argCount].equalsIgnoreCase("-st")) {
				setStorageType(args[++argCount]);
			}
		}
	}

	public String getTargetJdbcDriver() {
		return targetJdbcDriver;
	}

	public void setTargetJdbcDriver(String targetJdbcDriver) {
		this.targetJdbcDriver = targetJdbcDriver;
	}

	public String getTargetJdbcConnection() {
		return targetJdbcConnection;
	}

	public void setTargetJdbcConnection(String targetJdbcConnection) {
		this.targetJdbcConnection = targetJdbcConnection;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getSplitByValue() {
		return splitByValue;
	}

	/**
	 * Non-numeric text makes Integer.parseInt throw NumberFormatException during parsing.
	 */
	public void setSplitByValue(String splitByValue) {
		this.splitByValue = Integer.parseInt(splitByValue);
	}

	/**
	 * Returned unchanged and formatted into the query as the whole condition after "and", so it
	 * must be valid SQL.
	 */
	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String objectype) {
		this.whereClause = objectype;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}	
	

}
