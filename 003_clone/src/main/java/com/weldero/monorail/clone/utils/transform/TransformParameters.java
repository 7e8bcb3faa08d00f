/*
 * Holds the settings one TransformExecutor run reads: JDBC driver class, URL and credentials for
 * the target database, the schema prefix, an optional workflow list and flags for approve
 * signature, dry run and a missing artifact combination. Plain getters and setters; the fields are
 * package-private, and TransformExecutor reads targetSchema directly instead of through its
 * getter.
 */
package com.weldero.monorail.clone.utils.transform;

public class TransformParameters {

	String targetJdbcDriver;
	String targetJdbcConnection;
	String targetJdbcUsername;
	String targetJdbcPassword;
	/**
	 * Pasted in front of table names with no separator added, so it must be empty or end in its
	 * own separator.
	 */
	String targetSchema;
	/**
	 * Null or empty makes TransformExecutor fall back to its per-category default workflow lists.
	 */
	String[] wfList;
	int preriodicReviewInterval;
	int reviewStartDays;
	/**
	 * When true, the first workflow row (position -1) gets the APPROVESIG signature.
	 */
	boolean isApproveSig = false;
	/**
	 * When true, every commit point in TransformExecutor rolls back instead.
	 */
	boolean isDryRun = false;
	/**
	 * When true, TransformExecutor skips the mapping and only logs an error.
	 */
	boolean isArtifactComboNotFound = false;
	
	public boolean isArtifactComboNotFound() {
		return isArtifactComboNotFound;
	}

	public void setArtifactComboNotFound(boolean isArtifactComboNotFound) {
		this.isArtifactComboNotFound = isArtifactComboNotFound;
	}

	public int getPreriodicReviewInterval() {
		return preriodicReviewInterval;
	}

	public void setPreriodicReviewInterval(int preriodicReviewInterval) {
		this.preriodicReviewInterval = preriodicReviewInterval;
	}

	public int getReviewStartDays() {
		return reviewStartDays;
	}

	public void setReviewStartDays(int reviewStartDays) {
		this.reviewStartDays = reviewStartDays;
	}

	public String[] getWfList() {
		return wfList;
	}

	public void setWfList(String[] wfList) {
		this.wfList = wfList;
	}

	public boolean isApproveSig() {
		return isApproveSig;
	}

	public void setApproveSig(boolean isApproveSig) {
		this.isApproveSig = isApproveSig;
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
