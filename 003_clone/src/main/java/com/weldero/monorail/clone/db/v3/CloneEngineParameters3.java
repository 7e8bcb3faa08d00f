/*
 * Holds the settings a clone engine is built from: source and target JDBC details, table and
 * Postgres name prefixes, batch sizing, default values, iTypes to skip, dry-run and no-batch
 * flags, a map access handle and a stop file name. Fields are package-private with plain getters
 * and setters and no checks, so unset objects stay null and unset ints stay 0. One instance can be
 * shared, so a setter call is seen by every holder; CloneEnginePool3 calls setEngineID on its
 * shared copy before building each engine.
 */
package com.weldero.monorail.clone.db.v3;

import com.weldero.monorail.clone.utils.IMapAccess;

import java.util.Properties;

public class CloneEngineParameters3 {

    String sourceJdbcDriver;			// Name of JDBC driver class
    String sourceJdbcConnection;			// Name of JDBC connection string
    String sourceJdbcUsername;			// Name of JDBC Username
    String sourceJdbcPassword;			// Name of JDBC password

    String targetJdbcDriver;			// Name of JDBC driver class
    String targetJdbcConnection;			// Name of JDBC connection string
    String targetJdbcUsername;			// Name of JDBC Username
    String targetJdbcPassword;			// Name of JDBC password

    /**
     * Starts as an empty array rather than null so ignoreITypeListContains can loop without a
     * setter call; with no entries it returns false for every name.
     */
    String[] ignoreITypeList = new String[0];
    /**
     * CloneEnginePool3 overwrites this from its creation counter just before constructing each new
     * engine, so the first engine sees 1, the second 2, and the shared object keeps the latest
     * value.
     */
    int engineID;											// Numeric ID of the engine

    String sourcePrefix;									// Table name prefix (if necessary) for the source table
    /**
     * Target-side counterpart of sourcePrefix; nothing here applies either prefix, they are only
     * carried.
     */
    String targetPrefix;

    //source postgres prefix
    String sourcePostgresPrefix;
    //target postgres prefix
    String targetPostgresPrefix;

    int batchLimit;											// Batch limit
    int batchesToCommit;									// Number of batches to process before committing
    Properties defaultValues;

    /**
     * Both flags default to false, so batching and writing stay on unless a caller turns them off.
     */
    boolean noBatch = false;
    boolean dryRun = false;

    IMapAccess mapAccess;
    String stopFileName;

    public String getSourceJdbcDriver() {
        return sourceJdbcDriver;
    }
    public void setSourceJdbcDriver(String sourceJdbcDriver) {
        this.sourceJdbcDriver = sourceJdbcDriver;
    }
    public String getSourceJdbcConnection() {
        return sourceJdbcConnection;
    }
    public void setSourceJdbcConnection(String sourceJdbcConnection) {
        this.sourceJdbcConnection = sourceJdbcConnection;
    }
    public String getSourceJdbcUsername() {
        return sourceJdbcUsername;
    }
    public void setSourceJdbcUsername(String sourceJdbcUsername) {
        this.sourceJdbcUsername = sourceJdbcUsername;
    }
    public String getSourceJdbcPassword() {
        return sourceJdbcPassword;
    }
    public void setSourceJdbcPassword(String sourceJdbcPassword) {
        this.sourceJdbcPassword = sourceJdbcPassword;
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
    public int getEngineID() {
        return engineID;
    }

    public void setEngineID(int engineID) {
        this.engineID = engineID;
    }

    public String getSourcePrefix() {
        return sourcePrefix;
    }
    public void setSourcePrefix(String prefix) {
        this.sourcePrefix = prefix;
    }

    public String getTargetPrefix() {
        return targetPrefix;
    }
    public void setTargetPrefix(String prefix) {
        this.targetPrefix = prefix;
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    public int getBatchesToCommit() {
        return batchesToCommit;
    }

    public void setBatchesToCommit(int batchesToCommit) {
        this.batchesToCommit = batchesToCommit;
    }

    public void setDefaultValues(Properties defaultValues) {
        this.defaultValues = defaultValues;
    }

    public Properties getDefaultValues() {
        return this.defaultValues;
    }

    /**
     * Keeps the caller's array itself, so later edits to that array change what
     * ignoreITypeListContains sees; it must not be null, because the lookup reads its length.
     */
    public void setIgnoreITypeList(String[] list) { this.ignoreITypeList = list; }

    public String[] getIgnoreITypeList() { return ignoreITypeList; }

    /**
     * Scans in order and stops at the first element equal to typeName; the match is exact and
     * case-sensitive, so with list {"A", "B"} a call with "b" returns false. typeName must not be
     * null, since equals is called on it; null elements are never matched.
     */
    public boolean ignoreITypeListContains(String typeName) {
        for (int i=0; i<this.ignoreITypeList.length; i++) {
            if (typeName.equals(this.ignoreITypeList[i])) return true;
        }
        return false;
    }


    public boolean isNoBatch() {
        return noBatch;
    }
    public void setNoBatch(boolean noBatch){
        this.noBatch = noBatch;
    }
    public void setDryRun(boolean dryRun){
        this.dryRun = dryRun;
    }
    public boolean isDryRun(){
        return dryRun;
    }

    public IMapAccess getMapAccess() {
        return this.mapAccess;
    }
    public void setMapAccess(IMapAccess mapAccess) {
        this.mapAccess = mapAccess;
    }

    public String getStopFileName() { return stopFileName; }
    public void setStopFileName(String stopFileName) { this.stopFileName = stopFileName; }

    public String getSourcePostgresPrefix() {
        return sourcePostgresPrefix;
    }
    public void setSourcePostgresPrefix(String sourcePostgresPrefix) {
        this.sourcePostgresPrefix = sourcePostgresPrefix;
    }
    public String getTargetPostgresPrefix() {
        return targetPostgresPrefix;
    }
    public void setTargetPostgresPrefix(String targetPostgresPrefix) {
        this.targetPostgresPrefix = targetPostgresPrefix;
    }
}
