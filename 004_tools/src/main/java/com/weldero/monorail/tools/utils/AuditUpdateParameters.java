/*
 * Carries the connection settings, the schema prefix, the dry-run flag and the i_type from the
 * launcher to every insert task. One instance is built after the i_type is known and is shared by
 * all tasks in the pool, which read it through the getters.
 */
package com.weldero.monorail.tools.utils;

public class AuditUpdateParameters {

	private String targetJdbcDriver;
	private String targetJdbcConnection;
	private String targetJdbcUsername;
	private String targetJdbcPassword;
	/**
	 * Expected to end with a dot, because it is joined directly to the table name, e.g. "dbo."
	 * plus dmi_object_type.
	 */
	private String targetSchema;
	/**
	 * When true, tasks run their inserts and then roll them back.
	 */
	private boolean isDryRun = false;
	/**
	 * Value written into the i_type column of every inserted row.
	 */
	private int iTypeValue;

	public AuditUpdateParameters(String jdbcDriver, String jdbcConnectionStr, String jdbcUsername, String jdbcPassword, String schema, boolean dryRun, int iType) {

		this.targetJdbcDriver = jdbcDriver;
		this.targetJdbcConnection = jdbcConnectionStr;
		this.targetJdbcUsername = jdbcUsername;
		this.targetJdbcPassword = jdbcPassword;
		this.targetSchema = schema;
		this.isDryRun = dryRun;
		this.iTypeValue = iType;

	}

	public int getiTypeValue() {
		return iTypeValue;
	}

	public void setiTypeValue(int iTypeValue) {
		this.iTypeValue = iTypeValue;
	}

	public boolean isDryRun() {
		return isDryRun;
	}

	public void setDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
	}

	public String getTargetSchema() {
		return targetSchema;
	}

	public void setTargetSchema(String targetSchema) {
		this.targetSchema = targetSchema;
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

	public String getTargetJdbcUsername() {
		return targetJdbcUsername;
	}

	public void setTargetJdbcUsername(String targetJdbcUsername) {
		this.targetJdbcUsername = targetJdbcUsername;
	}

	public String getTargetJdbcPassword() {
		return targetJdbcPassword;
	}

	public void setTargetJdbcPassword(String targetJdbcPassword) {
		this.targetJdbcPassword = targetJdbcPassword;
	}

}
