/*
 * Plain settings holder that CompareEnginePool passes to every CompareEngine it creates. Each side
 * has its own JDBC driver, URL and credentials. Leaving a side's connection string null makes the
 * engine read that side from Mongo, which is configured once for both sides. All engines of a pool
 * share the same instance, and engineID is rewritten before each engine is built.
 */
package com.weldero.monorail.api.compare.engine;

public class CompareEngineParameters {

	/**
	 * Driver class name, loaded with Class.forName only when targetJdbcConnection is non-null; the
	 * same holds for sourceJdbcDriver.
	 */
	private String targetJdbcDriver;
	/**
	 * JDBC URL handed to DriverManager.getConnection; null selects Mongo for the target.
	 */
	private String targetJdbcConnection;	
	
	private String targetJdbcUsername;
	private String targetJdbcPassword;



	private String sourceJdbcDriver;	
	private String sourceJdbcConnection;
	
	private String sourceJdbcUsername;
	private String sourceJdbcPassword;



	private String mongoHost = null;
	/**
	 * Stays -1 until set; passed unchanged to the EMAFactory constructor along with the other
	 * Mongo values.
	 */
	private int mongoPort = -1;
	private String mongoDB = null;
	private String mongoUsername = null;
	private String mongoPassword = null;


	/**
	 * Flags forwarded to EMAFactory.getDocument on the Mongo paths; sourceOrig is only consulted
	 * when the target uses JDBC.
	 */
	private boolean sourceOrig;
	private boolean targetOrig;
	private boolean showObjects;
	/**
	 * When set, document and group comparisons treat the request's object ID as a group name and
	 * look up the real IDs on both sides.
	 */
	private boolean findByName;
	
	/**
	 * Overwritten by the pool before each engine is constructed, counting 1, 2, 3 and so on in
	 * creation order; the engine copies it into its log prefix.
	 */
	private int engineID;
	/**
	 * 1 for documents, 2 for folders and 3 for groups, matching the constants in CompareEngine;
	 * any other value makes each comparison log an invalid base type.
	 */
	private int baseType;
	
	/**
	 * Fully qualified name of an AbstractComparisonProcessor subclass; null disables
	 * post-processing and the pool's summary table.
	 */
	private String crpClassName; 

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

	public String getSourceJdbcDriver() {
		return sourceJdbcDriver;
	}

	public void setSourceJdbcDriver(String sourceJdbcDriver) {
		this.sourceJdbcDriver = sourceJdbcDriver;
	}

	public String getSourceJdbcConnection() {
		return sourceJdbcConnection;
	}

	public void setSourceJdbcConnection(String sourceJdbcConnectionInfo) {
		this.sourceJdbcConnection = sourceJdbcConnectionInfo;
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

	public String getMongoHost() {
		return mongoHost;
	}

	public void setMongoHost(String mongoHost) {
		this.mongoHost = mongoHost;
	}

	public int getMongoPort() {
		return mongoPort;
	}

	public void setMongoPort(int mongoPort) {
		this.mongoPort = mongoPort;
	}

	public String getMongoDB() {
		return mongoDB;
	}

	public void setMongoDB(String mongoDB) {
		this.mongoDB = mongoDB;
	}

	public String getMongoUsername() {
		return mongoUsername;
	}

	public void setMongoUsername(String mongoUsername) {
		this.mongoUsername = mongoUsername;
	}

	public String getMongoPassword() {
		return mongoPassword;
	}

	public void setMongoPassword(String mongoPassword) {
		this.mongoPassword = mongoPassword;
	}

	public boolean isSourceOrig() {
		return sourceOrig;
	}

	public void setSourceOrig(boolean sourceOrig) {
		this.sourceOrig = sourceOrig;
	}

	public boolean isTargetOrig() {
		return targetOrig;
	}

	public void setTargetOrig(boolean targetOrig) {
		this.targetOrig = targetOrig;
	}

	public boolean isShowObjects() {
		return showObjects;
	}

	public void setShowObjects(boolean showObjects) {
		this.showObjects = showObjects;
	}

	public boolean isFindByName() {
		return findByName;
	}

	public void setFindByName(boolean findByName) {
		this.findByName = findByName;
	}

	public void setEngineID(int engineID) {
		this.engineID = engineID;
	}

	public int getEngineID() {
		return engineID;
	}


	public int getBaseType() {
		return baseType;
	}

	public void setBaseType(int baseType) {
		this.baseType = baseType;
	}

	public String getCRPClassName() {
		return crpClassName;
	}

	public void setCRPClassName(String crpClassName) {
		this.crpClassName = crpClassName;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("engineID=" + engineID);
		sb.append(",targetJdbcDriver=" + targetJdbcDriver);
		sb.append(",targetConnectionInfo=" + targetJdbcConnection);
		sb.append(",targetUsername="+ targetJdbcUsername);
		sb.append(",sourceJdbcDriver=" + sourceJdbcDriver);
		sb.append(",sourceConnectionInfo=" + sourceJdbcConnection);
		sb.append(",sourceUsername="+  sourceJdbcUsername);
		sb.append(",mongoHost=" + mongoHost);
		sb.append(",mongoPort="+ mongoPort);
		sb.append(",mongoDB=" + mongoDB);
		sb.append(",mongoUsername=" + mongoUsername);
		sb.append(",sourceOrig="+sourceOrig);
		sb.append(",targetOrig="+targetOrig);
		sb.append(",baseType=" + baseType);
		sb.append(",crProcessor="+crpClassName);
		sb.append(",showObjects="+  showObjects);
		return sb.toString();
	}
}
