/*
 * Holds the settings an ingestion engine is built from, through plain setters and getters.
 * IngestionEngine's constructor reads the JDBC driver, connection string, user, password and table
 * prefix to open its connection, so these must be set before an engine is created.
 */
package com.weldero.monorail.engine;

/**
 * What an IngestionEngine needs: the repository login, the target database and the ingestion
 * settings.
 */
public class EngineParameters {

	private String docbaseName;
	private String dctmUserName;
	private String dctmPassword;
	private String dctmDomain;
	private String jdbcDriver;
	private String jdbcConnStr;
	private String jdbcUserName;
	/**
	 * Passed through EncryptionUtils.decryptPassword before connecting, so it holds the form that
	 * call accepts rather than the plain password.
	 */
	private String jdbcPassword;
	/**
	 * Empty by default, so table names stay unprefixed unless set; for example, prefix "x_" with
	 * type dm_document gives table x_dm_document_s.
	 */
	private String tablePrefix = "";
	private int mode;
	private boolean noBatch;
	private boolean mergeContent;
	private boolean dryRun;
	private boolean cloneMigration;
	private boolean commitByBatch;

	public void setDocbaseName(String docbaseName) {
		this.docbaseName = docbaseName;
	}

	public void setDctmUserName(String dctmUserName) {
		this.dctmUserName = dctmUserName;
	}

	public void setDctmPassword(String dctmPassword) {
		this.dctmPassword = dctmPassword;
	}

	public void setDctmDomain(String dctmDomain) {
		this.dctmDomain = dctmDomain;
	}

	public String getJdbcDriver() {
		return jdbcDriver;
	}

	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	public String getJdbcConnStr() {
		return jdbcConnStr;
	}

	public void setJdbcConnStr(String jdbcConnStr) {
		this.jdbcConnStr = jdbcConnStr;
	}

	public String getJdbcUserName() {
		return jdbcUserName;
	}

	public void setJdbcUserName(String jdbcUserName) {
		this.jdbcUserName = jdbcUserName;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public void setJdbcPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	/**
	 * A null prefix is allowed, since IngestionEngine reads null as no prefix.
	 */
	public void setTablePrefix(String tablePrefix) {
		this.tablePrefix = tablePrefix;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setNoBatch(boolean noBatch) {
		this.noBatch = noBatch;
	}

	public void setMergeContent(boolean mergeContent) {
		this.mergeContent = mergeContent;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public boolean isCloneMigration() {
		return cloneMigration;
	}

	public void setCloneMigration(boolean cloneMigration) {
		this.cloneMigration = cloneMigration;
	}

	public void setCommitByBatch(boolean commitByBatch) {
		this.commitByBatch = commitByBatch;
	}
}
