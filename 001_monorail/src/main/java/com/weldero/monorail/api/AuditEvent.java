package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * <p>
 * Represents the dm_audittrail object type. Object properties are attributes
 * for the dm_audittrail object type.
 * </p>
 * 
 * <p>
 * When written, the object is registered in the <b>load</b> collection and its
 * properties are stored in the <b>dm_audittrail_sp</b> collection, or in
 * <b>dm_audittrail_spNEW</b> when writing to the NEW collection is enabled.
 * </p>
 * 
 * <p>
 * The dm_audittrail type has the following properties:
 * </p>
 * 
 * <ul>
 * <li><b>acl_domain</b></li>
 * <li><b>acl_name</b></li>
 * <li><b>application_code</b></li>
 * <li><b>audit_signature</b></li>
 * <li><b>audit_version</b>: defaults to 4.</li>
 * <li><b>audited_obj_id</b></li>
 * <li><b>audited_obj_vstamp</b></li>
 * <li><b>attribute_list</b>, <b>attribute_list_id</b>, <b>attribute_list_old</b>:
 * read from a stored object only.</li>
 * <li><b>chronicle_id</b></li>
 * <li><b>controlling_app</b></li>
 * <li><b>current_state</b></li>
 * <li><b>event_description</b></li>
 * <li><b>event_name</b></li>
 * <li><b>event_source</b>: defaults to <i>EMA API</i>.</li>
 * <li><b>host_name</b></li>
 * <li><b>i_audited_obj_class</b></li>
 * <li><b>i_is_archived</b>: written as 1 = true and 0 = false.</li>
 * <li><b>id_1..5</b>: default to sixteen zeros.</li>
 * <li><b>object_name</b></li>
 * <li><b>object_type</b></li>
 * <li><b>owner_name</b></li>
 * <li><b>policy_id</b></li>
 * <li><b>r_gen_source</b>: defaults to 1.</li>
 * <li><b>registry_id</b></li>
 * <li><b>session_id</b></li>
 * <li><b>string_1..5</b>: default to a single blank.</li>
 * <li><b>time_stamp</b></li>
 * <li><b>time_stamp_utc</b></li>
 * <li><b>user_id</b></li>
 * <li><b>user_name</b></li>
 * <li><b>version_label</b></li>
 * <li><b>workflow_id</b></li>
 * </ul>
 * 
 */ 
public class AuditEvent extends AbstractObject {
	java.lang.String aclDomain;

	java.lang.String aclName;

	java.lang.String applicationCode;

	java.lang.String attributeList;

	java.lang.String attributeListID;

	java.lang.String attributeListOld;

	java.lang.String auditSignature;

	int auditVersion = 4;

	java.lang.String auditedObjID;

	int auditedObjVStamp = 0;

	java.lang.String chronicleID;

	java.lang.String controllingApp;

	java.lang.String currentState;

	java.lang.String eventDescription;

	java.lang.String eventName;

	java.lang.String eventSource = "EMA API";

	java.lang.String hostName;

	int auditedObjClass = 0;

	boolean bIsArchived = false;

	/**
	 * Five entries, matching the five id_N properties written by write() and read by
	 * copyFromDBObject.
	 */
	java.lang.String[] id = { "0000000000000000", "0000000000000000", "0000000000000000", "0000000000000000", "0000000000000000" };

	java.lang.String objectName;

	java.lang.String objectType;

	java.lang.String ownerName;

	java.lang.String policyID;

	int genSource = 1;

	java.lang.String registryID;

	java.lang.String sessionID;

	/**
	 * Five entries, matching the five string_N properties. The single blank is written unless a
	 * value is replaced.
	 */
	java.lang.String[] string = { " ", " ", " ", " ", " " };

	java.util.Date timeStamp;

	java.util.Date timeStampUTC;

	java.lang.String userID;

	java.lang.String userName;

	java.lang.String versionLabel;

	java.lang.String workflowID;

	/**
	 * False by default, so write() targets the _sp collection until setWriteToNEW(true) is called.
	 */
	private boolean bWriteToNEW = false;

	Logger logger = LogManager.getLogger(getClass());

	/**
	 * Returns the ACLdomain of the audit trail event.
	 * 
	 * @return The ACLdomain of the audit trail event.
	 */
	public java.lang.String getAclDomain() {
		return aclDomain;
	}

	/**
	 * Sets the ACLdomain of the audit trail event.
	 * 
	 */
	public void setAclDomain(java.lang.String aAclDomain) {
		aclDomain = aAclDomain;
	}

	/**
	 * Returns the ACL name of the audit trail event.
	 * 
	 * @return The ACL name of the audit trail event.
	 */
	public java.lang.String getAclName() {
		return aclName;
	}

	/**
	 * Sets the ACL name of the audit trail event.
	 * 
	 */
	public void setAclName(java.lang.String aAclName) {
		aclName = aAclName;
	}

	/**
	 * Returns the application code of the audit trail event.
	 * 
	 * @return The application code of the audit trail event.
	 */
	public java.lang.String getApplicationCode() {
		return applicationCode;
	}

	/**
	 * Sets the application code of the audit trail event.
	 * 
	 */
	public void setApplicationCode(java.lang.String aApplicationCode) {
		applicationCode = aApplicationCode;
	}

	/**
	 * Returns the Attribute List of the audit trail event.
	 * 
	 * @return The Attribute List of the audit trail event.
	 */
	public java.lang.String getAttributeList() {
		return attributeList;
	}

	/**
	 * Sets the Attribute List of the audit trail event.
	 * 
	 */
	public void setAttributeList(java.lang.String aAttributeList) {
		attributeList = aAttributeList;
	}

	/**
	 * Returns the Attribute ListID of the audit trail event.
	 * 
	 * @return The Attribute ListID of the audit trail event.
	 */
	public java.lang.String getAttributeListID() {
		return attributeListID;
	}

	/**
	 * Sets the Attribute ListID of the audit trail event.
	 * 
	 */
	public void setAttributeListID(java.lang.String aAttributeListID) {
		attributeListID = aAttributeListID;
	}

	/**
	 * Returns the old Attribute List of the audit trail event.
	 * 
	 * @return The old Attribute List of the audit trail event.
	 */
	public java.lang.String getAttributeListOld() {
		return attributeListOld;
	}

	/**
	 * Sets the old Attribute List of the audit trail event.
	 * 
	 */
	public void setAttributeListOld(java.lang.String aAttributeListOld) {
		attributeListOld = aAttributeListOld;
	}

	/**
	 * Returns the audit signature of the audit trail event.
	 * 
	 * @return The audit signature of the audit trail event.
	 */
	public java.lang.String getAuditSignature() {
		return auditSignature;
	}

	/**
	 * Sets the audit signature of the audit trail event.
	 * 
	 */
	public void setAuditSignature(java.lang.String aAuditSignature) {
		auditSignature = aAuditSignature;
	}

	/**
	 * Returns the audit version of the audit trail event.
	 * 
	 * @return The audit version of the audit trail event.
	 */
	public int getAuditVersion() {
		return auditVersion;
	}

	/**
	 * Sets the audit version of the audit trail event.
	 * 
	 */
	public void setAuditVersion(int aAuditVersion) {
		auditVersion = aAuditVersion;
	}

	/**
	 * Null leaves the current value, 4 by default. Text that is not an integer throws
	 * NumberFormatException.
	 */
	public void setAuditVersion(java.lang.String value) {
		if (value != null)
			auditVersion = Integer.parseInt(value);
	}

	/**
	 * Returns the audited object ID of the audit trail event.
	 * 
	 * @return The audited object ID of the audit trail event.
	 */
	public java.lang.String getAuditedObjID() {
		return auditedObjID;
	}

	/**
	 * Sets the audited object ID of the audit trail event.
	 * 
	 */
	public void setAuditedObjID(java.lang.String aAuditedObjID) {
		auditedObjID = aAuditedObjID;
	}

	/**
	 * Returns the audited VSTAMP of the audit trail event.
	 * 
	 * @return The audited VSTAMP of the audit trail event.
	 */
	public int getAuditedObjVStamp() {
		return auditedObjVStamp;
	}

	/**
	 * Sets the audited VSTAMP of the audit trail event.
	 * 
	 */
	public void setAuditedObjVStamp(int aAuditedObjVStamp) {
		auditedObjVStamp = aAuditedObjVStamp;
	}

	/**
	 * Null leaves the current value, 0 by default. Text that is not an integer throws
	 * NumberFormatException.
	 */
	public void setAuditedObjVStamp(java.lang.String value) {
		if (value != null)
			auditedObjVStamp = Integer.parseInt(value);
	}

	/**
	 * Returns the chronicle ID of the audit trail event.
	 * 
	 * @return The chronicle ID of the audit trail event.
	 */
	public java.lang.String getChronicleID() {
		return chronicleID;
	}

	/**
	 * Sets the chronicle ID of the audit trail event.
	 * 
	 */
	public void setChronicleID(java.lang.String aChronicleID) {
		chronicleID = aChronicleID;
	}

	/**
	 * Returns the controlling application of the audit trail event.
	 * 
	 * @return The controlling application of the audit trail event.
	 */
	public java.lang.String getControllingApp() {
		return controllingApp;
	}

	/**
	 * Sets the controlling application of the audit trail event.
	 * 
	 */
	public void setControllingApp(java.lang.String aControllingApp) {
		controllingApp = aControllingApp;
	}

	/**
	 * Returns the current state of the audit trail event.
	 * 
	 * @return The current state of the audit trail event.
	 */
	public java.lang.String getCurrentState() {
		return currentState;
	}

	/**
	 * Sets the current state of the audit trail event.
	 * 
	 */
	public void setCurrentState(java.lang.String aCurrentState) {
		currentState = aCurrentState;
	}

	/**
	 * Returns the event description of the audit trail event.
	 * 
	 * @return The event description of the audit trail event.
	 */
	public java.lang.String getEventDescription() {
		return eventDescription;
	}

	/**
	 * Sets the event description of the audit trail event.
	 * 
	 */
	public void setEventDescription(java.lang.String aEventDescription) {
		eventDescription = aEventDescription;
	}

	/**
	 * Returns the event name of the audit trail event.
	 * 
	 * @return The event name of the audit trail event.
	 */
	public java.lang.String getEventName() {
		return eventName;
	}

	/**
	 * Sets the event name of the audit trail event.
	 * 
	 */
	public void setEventName(java.lang.String aEventName) {
		eventName = aEventName;
	}

	/**
	 * Returns the event source of the audit trail event.
	 * 
	 * @return The event source of the audit trail event.
	 */
	public java.lang.String getEventSource() {
		return eventSource;
	}

	/**
	 * Sets the event source of the audit trail event.
	 * 
	 */
	public void setEventSource(java.lang.String aEventSource) {
		eventSource = aEventSource;
	}

	/**
	 * Returns the host name of the audit trail event.
	 * 
	 * @return The host name of the audit trail event.
	 */
	public java.lang.String getHostName() {
		return hostName;
	}

	/**
	 * Sets the host name of the audit trail event.
	 * 
	 */
	public void setHostName(java.lang.String aHostName) {
		hostName = aHostName;
	}

	/**
	 * Returns the audited object class of the audit trail event.
	 * 
	 * @return The audited object class of the audit trail event.
	 */
	public int getAuditedObjClass() {
		return auditedObjClass;
	}

	/**
	 * Sets the audited object class of the audit trail event.
	 * 
	 */
	public void setAuditedObjClass(int aAuditedObjClass) {
		auditedObjClass = aAuditedObjClass;
	}

	/**
	 * Null leaves the current value, 0 by default. Text that is not an integer throws
	 * NumberFormatException.
	 */
	public void setAuditedObjClass(java.lang.String value) {
		if (value != null)
			auditedObjClass = Integer.parseInt(value);
	}

	/**
	 * Gets whether this audit trail event is archived (boolean).
	 * 
	 * @return true if archived, false if not.
	 */
	public boolean isbIsArchived() {
		return bIsArchived;
	}

	/**
	 * Sets the archive status of this audit trail event.
	 * 
	 */
	public void setbIsArchived(boolean aIsArchived) {
		bIsArchived = aIsArchived;
	}

	// Accepts both the "1"/"0" form written by write() and "true"/"false".
	public void setbIsArchived(java.lang.String value) {
		if (value != null)
			bIsArchived = "1".equals(value) || Boolean.parseBoolean(value);
	}

	/**
	 * Returns the ID array of the audit trail event.
	 * 
	 * @return The ID array of the audit trail event.
	 */
	public java.lang.String[] getIds() {
		return id;
	}

	/**
	 * Sets the ID array of the audit trail event.
	 * 
	 */
	public void setIds(java.lang.String[] aIds) {
		// Keeps the caller's array itself, so later changes to that array show up here. write()
		// needs at least five elements.
		id = aIds;
	}

	/**
	 * Sets a specific element (1-based) of the ID array of the audit trail event.
	 * 
	 */
	public void setId(int position, java.lang.String id) {
		// Positions run from 1 to the array length, 1 to 5 with the default array. Position 0 or
		// one past the end throws ArrayIndexOutOfBoundsException.
		this.id[position - 1] = id;
	}

	/**
	 * Gets a specific element (1-based) of the ID array of the audit trail event.
	 * 
	 */
	public java.lang.String getId(int position) {
		// Positions run from 1 to the array length; position 1 reads element 0.
		return id[position - 1];
	}

	/**
	 * Returns the object name of the audit trail event.
	 * 
	 * @return The object name of the audit trail event.
	 */
	public java.lang.String getObjectName() {
		return objectName;
	}

	/**
	 * Sets the object name of the audit trail event.
	 * 
	 */
	public void setObjectName(java.lang.String aObjectName) {
		objectName = aObjectName;
	}

	/**
	 * Returns the object type of the audit trail event.
	 * 
	 * @return The object type of the audit trail event.
	 */
	@Override
	public java.lang.String getObjectType() {
		return objectType;
	}

	/**
	 * Sets the object type of the audit trail event.
	 * 
	 */
	@Override
	public void setObjectType(java.lang.String aObjectType) {
		objectType = aObjectType;
	}

	/**
	 * Returns the owner name of the audit trail event.
	 * 
	 * @return The owner name of the audit trail event.
	 */
	public java.lang.String getOwnerName() {
		return ownerName;
	}

	/**
	 * Sets the owner name of the audit trail event.
	 * 
	 */
	public void setOwnerName(java.lang.String aOwnerName) {
		ownerName = aOwnerName;
	}

	/**
	 * Returns the policy ID of the audit trail event.
	 * 
	 * @return The policy ID of the audit trail event.
	 */
	public java.lang.String getPolicyID() {
		return policyID;
	}

	/**
	 * Sets the policy ID of the audit trail event.
	 * 
	 */
	public void setPolicyID(java.lang.String aPolicyID) {
		policyID = aPolicyID;
	}

	/**
	 * Returns the generation source of the audit trail event.
	 * 
	 * @return The generation source of the audit trail event.
	 */
	public int getGenSource() {
		return genSource;
	}

	/**
	 * Sets the generation source of the audit trail event.
	 * 
	 */
	public void setGenSource(int aGenSource) {
		genSource = aGenSource;
	}

	/**
	 * Null leaves the current value, 1 by default. Text that is not an integer throws
	 * NumberFormatException.
	 */
	public void setGenSource(java.lang.String value) {
		if (value != null)
			genSource = Integer.parseInt(value);
	}

	/**
	 * Returns the registry ID of the audit trail event.
	 * 
	 * @return The registry ID of the audit trail event.
	 */
	public java.lang.String getRegistryID() {
		return registryID;
	}

	/**
	 * Sets the registry ID of the audit trail event.
	 * 
	 */
	public void setRegistryID(java.lang.String aRegistryID) {
		registryID = aRegistryID;
	}

	/**
	 * Returns the session ID of the audit trail event.
	 * 
	 * @return The session ID of the audit trail event.
	 */
	public java.lang.String getSessionID() {
		return sessionID;
	}

	/**
	 * Sets the session ID of the audit trail event.
	 * 
	 */
	public void setSessionID(java.lang.String aSessionID) {
		sessionID = aSessionID;
	}

	/**
	 * Returns the string array of the audit trail event.
	 * 
	 * @return The string array of the audit trail event.
	 */
	public java.lang.String[] getStrings() {
		return string;
	}

	/**
	 * Sets the string array of the audit trail event.
	 * 
	 */
	public void setStrings(java.lang.String[] aString) {
		// Keeps the caller's array itself, so later changes to that array show up here. write()
		// needs at least five elements.
		string = aString;
	}

	/**
	 * Sets a specific element (1-based) of the string array of the audit trail event.
	 * 
	 */
	public void setString(int position, java.lang.String string) {
		// Positions run from 1 to the array length. Position 0 or one past the end throws
		// ArrayIndexOutOfBoundsException.
		this.string[position - 1] = string;
	}

	/**
	 * Gets the string at a specific position (1-based) of the audit trail event.
	 * 
	 */
	public java.lang.String getString(int position) {
		return string[position - 1];
	}

	/**
	 * Returns the time stamp of the audit trail event.
	 * 
	 * @return The time stamp of the audit trail event.
	 */
	public java.util.Date getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Sets the time stamp of the audit trail event.
	 * 
	 */
	public void setTimeStamp(java.util.Date aTimeStamp) {
		timeStamp = aTimeStamp;
	}

	/**
	 * Parses with the Date(String) constructor, so the text must be in a form that constructor
	 * accepts. Null clears the time stamp.
	 */
	public void setTimeStamp(java.lang.String value) {
		timeStamp = value == null ? null : new java.util.Date(value);
	}

	/**
	 * Returns the UTC time stamp of the audit trail event.
	 * 
	 * @return The UTC time stamp of the audit trail event.
	 */
	public java.util.Date getTimeStampUTC() {
		return timeStampUTC;
	}

	/**
	 * Sets the UTC time stamp of the audit trail event.
	 * 
	 */
	public void setTimeStampUTC(java.util.Date aTimeStampUTC) {
		timeStampUTC = aTimeStampUTC;
	}

	/**
	 * Same parsing as setTimeStamp(String); the text must be in a form Date(String) accepts.
	 */
	public void setTimeStampUTC(java.lang.String value) {
		timeStampUTC = value == null ? null : new java.util.Date(value);
	}

	/**
	 * Returns the user ID of the audit trail event.
	 * 
	 * @return The user ID of the audit trail event.
	 */
	public java.lang.String getUserID() {
		return userID;
	}

	/**
	 * Sets the user ID of the audit trail event.
	 * 
	 */
	public void setUserID(java.lang.String aUserID) {
		userID = aUserID;
	}

	/**
	 * Returns the user name of the audit trail event.
	 * 
	 * @return The user name of the audit trail event.
	 */
	public java.lang.String getUserName() {
		return userName;
	}

	/**
	 * Sets the user name of the audit trail event.
	 * 
	 */
	public void setUserName(java.lang.String aUserName) {
		userName = aUserName;
	}

	/**
	 * Returns the version label of the audit trail event.
	 * 
	 * @return The version label of the audit trail event.
	 */
	public java.lang.String getVersionLabel() {
		return versionLabel;
	}

	/**
	 * Sets the version label of the audit trail event.
	 * 
	 */
	public void setVersionLabel(java.lang.String aVersionLabel) {
		versionLabel = aVersionLabel;
	}

	/**
	 * Returns the workflow ID of the audit trail event.
	 * 
	 * @return The workflow ID of the audit trail event.
	 */
	public java.lang.String getWorkflowID() {
		return workflowID;
	}

	/**
	 * Sets the workflow ID of the audit trail event.
	 * 
	 */
	public void setWorkflowID(java.lang.String aWorkflowID) {
		workflowID = aWorkflowID;
	}

	/**
	 * Writes two documents in order: first a registration record in the load collection, then the
	 * property document. If the second insert fails, the load record stays behind. The type name
	 * comes from getDefaultType(), so it is always dm_audittrail, whatever objectType holds.
	 */
	@Override
	public void write() {
		DB dbconn = getDBConnection();
		
		String typeName = getDefaultType();
		
		// register the object in the load collection
		BasicDBObject idDbo = new BasicDBObject();
			idDbo.put("type", typeName);
			idDbo.put("objId", getObjectId());
			idDbo.put("status", "extracted");
			idDbo.put("newObjId", "unassigned");
		dbconn.getCollection("load").insert(idDbo);

		
		BasicDBObject spDbo = new BasicDBObject();
			// The type defaults go in first so that every put below overrides them. Fields written
			// through setIfNotNull keep the default when they are null. Fields written with a
			// direct put overwrite the default, with null if they are unset.
			spDbo.putAll(parentConn.getDefaultsForType(typeName));
			spDbo.put("r_object_id",getObjectId());
			spDbo.put("acl_domain",aclDomain);
			spDbo.put("acl_name",aclName);
			setIfNotNull(spDbo,"application_code",  applicationCode);
			setIfNotNull(spDbo,"audit_signature",  auditSignature);
			// Numeric fields are stored as text, for example auditVersion 4 becomes "4".
			// copyFromDBObject parses them back with the String setters.
			spDbo.put("audit_version",  "" + auditVersion);
			spDbo.put("audited_obj_id",  auditedObjID);
			spDbo.put("audited_obj_vstamp",  "" + auditedObjVStamp);
			spDbo.put("chronicle_id",  chronicleID);
			setIfNotNull(spDbo,"controlling_app",  controllingApp);
			setIfNotNull(spDbo,"current_state",  currentState);
			setIfNotNull(spDbo,"event_description",  eventDescription);
			setIfNotNull(spDbo,"event_name",  eventName);
			setIfNotNull(spDbo,"event_source",  eventSource);
			setIfNotNull(spDbo,"host_name",  hostName);
			spDbo.put("i_audited_obj_class",  "" + auditedObjClass);
			// Stored as "1" or "0". setbIsArchived(String) accepts this form when reading back.
			spDbo.put("i_is_archived",  bIsArchived?"1":"0");
			// Always writes exactly five string_N and id_N pairs. Both arrays must have at least
			// five elements or this throws ArrayIndexOutOfBoundsException; elements past the fifth
			// are ignored. Null elements are written as null.
			for (int ix = 0; ix < 5; ix++) {
				spDbo.put("string_"+ (ix+1),  string[ix]);	spDbo.put("id_"+ (ix+1),  id[ix]);
			}

			spDbo.put("object_name",  objectName);
			spDbo.put("object_type",  objectType);
			spDbo.put("owner_name",  ownerName);
			
			setIfNotNull(spDbo,"policy_id",  policyID);
			spDbo.put("r_gen_source",  "" + genSource);
			
			setIfNotNull(spDbo,"registry_id",  registryID);
			setIfNotNull(spDbo,"session_id",  sessionID);
			
			// Time stamps are omitted when null, so any type default for them stays in place.
			if (timeStamp != null)	spDbo.put("time_stamp", dtfmt.format(timeStamp));
			if (timeStampUTC != null)	spDbo.put("time_stamp_utc", dtfmt.format(timeStampUTC));
			
			setIfNotNull(spDbo,"user_id",  userID);
			setIfNotNull(spDbo,"user_name",  userName);
			spDbo.put("version_label",  versionLabel);
			spDbo.put("workflow_id",  workflowID);
		// The flag only picks the property collection: dm_audittrail_spNEW when set,
		// dm_audittrail_sp otherwise. The load record always goes to load.
		if (isWriteToNEW())
			dbconn.getCollection(typeName+ "_spNEW").insert(spDbo);
		else
			dbconn.getCollection(typeName + "_sp").insert(spDbo);
		
	}

	/**
	 * Skips null values so that a default loaded from getDefaultsForType is not replaced by null.
	 */
	private void setIfNotNull(BasicDBObject spDbo, String dboProp, String dboValue) {
		if (dboValue != null)
			spDbo.put(dboProp, dboValue); 
	}

	@Override
	public String getDefaultType() {
		return "dm_audittrail";
	}

	public boolean isWriteToNEW() {
		return bWriteToNEW;
	}

	public void setWriteToNEW(boolean bWriteToNEW) {
		this.bWriteToNEW = bWriteToNEW;
	}

	/**
	 * Every stored value is cast to String, so a non-string value throws ClassCastException. A
	 * missing key yields null. The int and boolean String setters ignore null and keep the current
	 * value, but the reference setters replace the field with null. The attribute_list fields are
	 * read here even though write() never stores them. The object ID and the NEW-collection flag
	 * are left untouched.
	 */
	public void copyFromDBObject(DBObject dbObject) {
		setAclDomain((String)dbObject.get("acl_domain"));
		setAclName((String)dbObject.get("acl_name"));
		setApplicationCode((String)dbObject.get("application_code"));
		setAttributeList((String)dbObject.get("attribute_list"));
		setAttributeListID((String)dbObject.get("attribute_list_id"));
		setAttributeListOld((String)dbObject.get("attribute_list_old"));
		setAuditedObjClass((String)dbObject.get("i_audited_obj_class"));
		setAuditedObjID((String)dbObject.get("audited_obj_id"));
		setAuditedObjVStamp((String)dbObject.get("audited_obj_vstamp"));
		setAuditSignature((String)dbObject.get("audit_signature"));
		setbIsArchived((String)dbObject.get("i_is_archived"));
		setChronicleID((String)dbObject.get("chronicle_id"));
		setControllingApp((String)dbObject.get("controlling_app"));
		setCurrentState((String)dbObject.get("current_state"));
		setEventDescription((String)dbObject.get("event_description"));
		setEventName((String)dbObject.get("event_name"));
		setEventSource((String)dbObject.get("event_source"));
		setGenSource((String)dbObject.get("r_gen_source"));
		setHostName((String)dbObject.get("host_name"));
		// Replaces both arrays with new five-element arrays. A missing id_N or string_N key
		// becomes a null element rather than the field default.
		setIds( new String [] {(String)dbObject.get("id_1"),(String)dbObject.get("id_2"),(String)dbObject.get("id_3"),(String)dbObject.get("id_4"),(String)dbObject.get("id_5")});
		setStrings( new String [] {(String)dbObject.get("string_1"),(String)dbObject.get("string_2"),(String)dbObject.get("string_3"),(String)dbObject.get("string_4"),(String)dbObject.get("string_5")});
		setObjectName((String)dbObject.get("object_name"));
		setObjectType((String)dbObject.get("object_type"));
		setOwnerName((String)dbObject.get("owner_name"));
		setPolicyID((String)dbObject.get("policy_id"));
		setRegistryID((String)dbObject.get("registry_id"));
		setSessionID((String)dbObject.get("session_id"));
		// Unlike the numeric setters, the time stamp setters are called without a null check.
		setTimeStamp((String)dbObject.get("time_stamp"));
		setTimeStampUTC((String)dbObject.get("time_stamp_utc"));
		setUserID((String)dbObject.get("user_id"));
		setUserName((String)dbObject.get("user_name"));
		setVersionLabel((String)dbObject.get("version_label"));
		setWorkflowID((String)dbObject.get("workflow_id"));
		
	}

	
}
