package com.weldero.monorail.clone.db;

import com.weldero.monorail.clone.utils.IMapAccess;

import java.util.Properties;

/**
 * Parameters required for a clone engine
 *
 */
public class CloneEngineParameters {
	/**
	 * Mutable holder. One instance is shared by the engine pool, which rewrites engineID before
	 * building each engine.
	 */
	String sourceJdbcDriver,sourceJdbcConnection,sourceJdbcUsername,sourceJdbcPassword,targetJdbcDriver,targetJdbcConnection,targetJdbcUsername,targetJdbcPassword;
	/**
	 * Starts as an empty array so ignoreITypeListContains returns false before any setter runs.
	 * Setting null makes that method throw.
	 */
	String[] ignoreITypeList=new String[0];
	int engineID,fetchSize;
	String sourcePrefix,targetPrefix;
	String sourcePostgresPrefix,targetPostgresPrefix;
	int batchLimit,batchesToCommit;
	Properties defaultValues;
	/**
	 * Batching stays on and dry run stays off unless a setter changes them.
	 */
	boolean noBatch=false;
	boolean dryRun=false;
	IMapAccess mapAccess;
	String stopFileName;
	
	/**
	 * @return the fetchSize
	 */
	public int getFetchSize() {
		return fetchSize;
	}
	/**
	 * @param fetchSize the fetchSize to set
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	/**
	 * @return the sourceJdbcDriver
	 */
	public String getSourceJdbcDriver() {
		return sourceJdbcDriver;
	}
	/**
	 * @param sourceJdbcDriver the sourceJdbcDriver to set
	 */
	public void setSourceJdbcDriver(String sourceJdbcDriver) {
		this.sourceJdbcDriver = sourceJdbcDriver;
	}
	/**
	 * @return the sourceJdbcConnection
	 */
	public String getSourceJdbcConnection() {
		return sourceJdbcConnection;
	}
	/**
	 * @param sourceJdbcConnection the sourceJdbcConnection to set
	 */
	public void setSourceJdbcConnection(String sourceJdbcConnection) {
		this.sourceJdbcConnection = sourceJdbcConnection;
	}
	/**
	 * @return the sourceJdbcUsername
	 */
	public String getSourceJdbcUsername() {
		return sourceJdbcUsername;
	}
	/**
	 * @param sourceJdbcUsername the sourceJdbcUsername to set
	 */
	public void setSourceJdbcUsername(String sourceJdbcUsername) {
		this.sourceJdbcUsername = sourceJdbcUsername;
	}
	/**
	 * @return the sourceJdbcPassword
	 */
	public String getSourceJdbcPassword() {
		return sourceJdbcPassword;
	}
	/**
	 * @param sourceJdbcPassword the sourceJdbcPassword to set
	 */
	public void setSourceJdbcPassword(String sourceJdbcPassword) {
		this.sourceJdbcPassword = sourceJdbcPassword;
	}
	/**
	 * @return the targetJdbcDriver
	 */
	public String getTargetJdbcDriver() {
		return targetJdbcDriver;
	}
	/**
	 * @param targetJdbcDriver the targetJdbcDriver to set
	 */
	public void setTargetJdbcDriver(String targetJdbcDriver) {
		this.targetJdbcDriver = targetJdbcDriver;
	}
	/**
	 * @return the targetJdbcConnection
	 */
	public String getTargetJdbcConnection() {
		return targetJdbcConnection;
	}
	/**
	 * @param targetJdbcConnection the targetJdbcConnection to set
	 */
	public void setTargetJdbcConnection(String targetJdbcConnection) {
		this.targetJdbcConnection = targetJdbcConnection;
	}
	/**
	 * @return the targetJdbcUsername
	 */
	public String getTargetJdbcUsername() {
		return targetJdbcUsername;
	}
	/**
	 * @param targetJdbcUsername the targetJdbcUsername to set
	 */
	public void setTargetJdbcUsername(String targetJdbcUsername) {
		this.targetJdbcUsername = targetJdbcUsername;
	}
	/**
	 * @return the targetJdbcPassword
	 */	
	public String getTargetJdbcPassword() {
		return targetJdbcPassword;
	}
	/**
	 * @param targetJdbcPassword the targetJdbcPassword to set
	 */
	public void setTargetJdbcPassword(String targetJdbcPassword) {
		this.targetJdbcPassword = targetJdbcPassword;
	}
	/**
	 * @return the engineID
	 */
	public int getEngineID() {
		return engineID;
	}
	/**
	 * @param engineID the engineID to set
	 */
	public void setEngineID(int engineID) {
		this.engineID = engineID;
	}
	/**
	 * @return the sourcePrefix
	 */
	public String getSourcePrefix() {
		return sourcePrefix;
	}
	/**
	 * @param prefix the prefix to set
	 */
	public void setSourcePrefix(String prefix) {
		sourcePrefix=prefix;
	}
	/**
	 * @return the targetPrefix
	 */
	public String getTargetPrefix() {
		return targetPrefix;
	}
	/**
	 * @param prefix the prefix to set
	 */
	public void setTargetPrefix(String prefix) {
		targetPrefix=prefix;
	}
	/**
	 * @return the batchLimit
	 */
	public int getBatchLimit() {
		return batchLimit;
	}
	/**
	 * @param batchLimit the batchLimit to set
	 */
	public void setBatchLimit(int batchLimit) {
		this.batchLimit = batchLimit;
	}
	/**
	 * @return the batchesToCommit
	 */
	public int getBatchesToCommit() {
		return batchesToCommit;
	}
	/**
	 * @param batchesToCommit the batchesToCommit to set
	 */
	public void setBatchesToCommit(int batchesToCommit) {
		this.batchesToCommit = batchesToCommit;
	}
	/**
	 * @param defaultValues the defaultValues to set
	 */
	public void setDefaultValues(Properties defaultValues) {
		// Stores the Properties reference itself, so later changes through either reference are
		// seen by both.
		this.defaultValues=defaultValues;
	}
	/**
	 * @return the defaultValues
	 */
	public Properties getDefaultValues() {
		return defaultValues;
	}
	/**
	 * @param list the ignoreITypeList to set
	 */
	public void setIgnoreITypeList(String[] list) {
		// The caller's array is kept as is, and the getter returns that same array.
		ignoreITypeList	=	list;
	}
	/**
	 * @return the ignoreITypeList
	 */
	public String[] getIgnoreITypeList() {
		return ignoreITypeList;
	}
	/**
	 * Check corresponding ignoreITypeList for value
	 * @param value
	 * @return True if contains value
	 */
	public boolean ignoreITypeListContains(String value) {
		// Exact, case-sensitive match. value must not be null, since equals is called on it.
		for (int i=0;i<ignoreITypeList.length;i++)
			if (value.equals(ignoreITypeList[i]))
				return true;
		return false;
	}
	/**
	 * @return Return true if isSourceSQLServer
	 */
	public boolean isSourceSQLServer() {
		// Database type comes only from the JDBC URL prefix, compared in lower case. The URL must
		// be set first or toLowerCase throws.
		return sourceJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver:");
	}

	/**
	 * @return Return true if isSourceOracle
	 */
	public boolean isSourceOracle() {
		return sourceJdbcConnection.toLowerCase().startsWith("jdbc:oracle:");
	}
	/**
	 * @return true if Source is Postgre
	 */
	public boolean isSourcePostgre() {
		// No trailing colon is required here, unlike the SQL Server and Oracle checks.
		return sourceJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
	}
	/**
	 * @return true if Target is SQLServer
	 */
	public boolean isTargetSQLServer() {
		return targetJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver:");
	}
	/**
	 * @return true if Target is Postgre
	 */
	public boolean isTargetPostgre() {
		return targetJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
	}
	/**
	 * @return true if target is Oracle
	 */
	public boolean isTargetOracle() {
		return targetJdbcConnection.toLowerCase().startsWith("jdbc:oracle:");
	}
	/**
	 * @return the noBatch
	 */
	public boolean isNoBatch() {
		return noBatch;
	}
	/**
	 * @param noBatch the noBatch to set
	 */
	public void setNoBatch(boolean noBatch) {
		this.noBatch = noBatch;
	}
	/**
	 * @param dryRun Set Dry Run
	 */
	public void setDryRun(boolean dryRun) {
		this.dryRun=dryRun;
	}
	/**
	 * @return Returns dryRun
	 */
	public boolean isDryRun() {
		return dryRun;
	}
	/**
	 * @return Returns mapAccess
	 */
	public IMapAccess getMapAccess() {
		return mapAccess;
	}
	/**
	 * @param mapAccess the mapAccess to set
	 */
	public void setMapAccess(IMapAccess mapAccess) {
		this.mapAccess = mapAccess;
	}
	/**
	 * @return the stopFileName
	 */
	public String getStopFileName() {
		return stopFileName;
	}
	/**
	 * @param stopFileName the stopFileName to set
	 */
	public void setStopFileName(String stopFileName) {
		this.stopFileName = stopFileName;
	}

	/**
	 * @return the sourcePostgresPrefix
	 */
	public String getSourcePostgresPrefix() {
		return sourcePostgresPrefix;
	}
	/**
	 * @param sourcePostgresPrefix the sourcePostgresPrefix to set
	 */
	public void setSourcePostgresPrefix(String sourcePostgresPrefix) {
		this.sourcePostgresPrefix = sourcePostgresPrefix;
	}
	/**
	 * @return the targetPostgresPrefix
	 */
	public String getTargetPostgresPrefix() {
		return targetPostgresPrefix;
	}
	/**
	 * @param targetPostgresPrefix the targetPostgresPrefix to set
	 */
	public void setTargetPostgresPrefix(String targetPostgresPrefix) {
		this.targetPostgresPrefix = targetPostgresPrefix;
	}
}
