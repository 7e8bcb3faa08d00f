package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

/**
 * 
 * Represents the DMR_CONTAINMENT type, used for containment relationships
 * between a parent object and a component object.
 * The properties written for this type are as follows:
 * 
 * <ul>
 * <li><b>a_contain_desc</b>: defaults to a single blank.</li>
 * <li><b>a_contain_type</b>: defaults to a single blank.</li>
 * <li><b>component_id</b>: Object ID of the child component.</li>
 * <li><b>copy_child</b>: defaults to <b>0</b>.</li>
 * <li><b>follow_assembly</b>: written as <b>1</b> for true and <b>0</b> for false.</li>
 * <li><b>i_partition</b>: defaults to <b>0</b>.</li>
 * <li><b>order_no</b>: defaults to <b>-1</b>.</li>
 * <li><b>parent_id</b>: Object ID of the parent component.</li>
 * <li><b>use_node_ver_label</b>: written as <b>1</b> for true and <b>0</b> for false.</li>
 * <li><b>version_label</b>: Version label for the child object; defaults to a
 * single blank.</li>
 * <li><b>i_is_replica</b>: always <b>0</b>.</li>
 * 
 * </ul>
 * 
 * 
 */
public class Containment extends AbstractObject {

	/**
	 * Stays null until setComponentId is called, and a null is written as-is.
	 */
	private String componentId = null;
	private String containDescription = " ";
	private String containType = " ";
	private int copyChild = 0;
	private boolean followAssembly = false;
	private int partition = 0;
	/**
	 * A long, written as text; -1 is the value kept when setOrderNo is never called.
	 */
	private long orderNo = -1;
	private String parentId = null;
	private boolean useNodeVersionLabel = false;
	private String versionLabel = " ";

	/**
	 * Protected, so instances can only be created from this package or from subclasses.
	 */
	protected Containment() {
	}

	/**
	 * <p>
	 * Gets the <b>a_contain_desc</b> property of the Containment object.
	 * </p>
	 * 
	 * @return <b>a_contain_desc</b> value.
	 */
	public String getContainDescription() {
		return containDescription;
	}

	/**
	 * <p>
	 * Sets the <b>a_contain_desc</b> property of the Containment object.
	 * </p>
	 * 
	 * @param aContainDescription
	 *            <b>a_contain_desc</b>.
	 */
	public void setContainDescription(String aContainDescription) {
		containDescription = aContainDescription;
	}

	/**
	 * <p>
	 * Gets the <b>a_contain_type</b> property of the Containment object.
	 * </p>
	 * 
	 * @return <b>a_contain_type</b> value.
	 */
	public String getContainType() {
		return containType;
	}

	/**
	 * <p>
	 * Sets the <b>a_contain_type</b> property of the Containment object.
	 * </p>
	 * 
	 * @param aContainType
	 *            <b>a_contain_type</b>.
	 */
	public void setContainType(String aContainType) {
		containType = aContainType;
	}

	/**
	 * <p>
	 * Gets the <b>component_id</b> property of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>component_id</b> holds the object ID of the child component.
	 * </p>
	 * 
	 * @return <b>component_id</b> value.
	 */
	public String getComponentId() {
		return componentId;
	}

	/**
	 * <p>
	 * Sets the <b>component_id</b> property of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>component_id</b> holds the object ID of the child component.
	 * </p>
	 * 
	 * @param aComponentId
	 *            <b>component_id</b>.
	 */
	public void setComponentId(String aComponentId) {
		componentId = aComponentId;
	}

	/**
	 * <p>
	 * Gets the <b>copy_child</b> property of the Containment object.
	 * </p>
	 * 
	 * @return <b>copy_child</b> value.
	 */
	public int getCopyChild() {
		return copyChild;
	}

	/**
	 * <p>
	 * Sets the <b>copy_child</b> property of the Containment object.
	 * </p>
	 * 
	 * @param aCopyChild
	 *            <b>copy_child</b>.
	 */
	public void setCopyChild(int aCopyChild) {
		copyChild = aCopyChild;
	}

	/**
	 * <p>
	 * Gets the <b>follow_assembly</b> property of the Containment object.
	 * </p>
	 * 
	 * @return <b>follow_assembly</b> value.
	 */
	public boolean isFollowAssembly() {
		return followAssembly;
	}

	/**
	 * <p>
	 * Sets the <b>follow_assembly</b> property of the Containment object.
	 * </p>
	 * 
	 * @param aFollowAssembly
	 *            <b>follow_assembly</b> value.
	 */
	public void setFollowAssembly(boolean aFollowAssembly) {
		followAssembly = aFollowAssembly;
	}

	/**
	 * <p>
	 * Gets the <b>i_partition</b> value of the Containment object.
	 * </p>
	 * 
	 * @return <b>i_partition</b> value.
	 */
	public int getPartition() {
		return partition;
	}

	/**
	 * <p>
	 * Sets the <b>i_partition</b> value of the Containment object.
	 * </p>
	 * 
	 * @param aPartition
	 *            <b>i_partition</b> value.
	 */
	public void setPartition(int aPartition) {
		partition = aPartition;
	}

	/**
	 * <p>
	 * Gets the <b>order_no</b> value of the Containment object.
	 * </p>
	 * 
	 * @return <b>order_no</b> value.
	 */
	public long getOrderNo() {
		return orderNo;
	}

	/**
	 * <p>
	 * Sets the <b>order_no</b> value of the Containment object.
	 * </p>
	 * 
	 * @param aOrderNo
	 *            <b>order_no</b> value.
	 */
	public void setOrderNo(long aOrderNo) {
		orderNo = aOrderNo;
	}

	/**
	 * <p>
	 * Gets the <b>parent_id</b> value of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>parent_id</b> holds the object ID of the parent component.
	 * </p>
	 * 
	 * @return <b>parent_id</b> value.
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * <p>
	 * Sets the <b>parent_id</b> value of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>parent_id</b> holds the object ID of the parent component.
	 * </p>
	 * 
	 * @param aParentId
	 *            <b>parent_id</b> value.
	 */
	public void setParentId(String aParentId) {
		parentId = aParentId;
	}

	/**
	 * <p>
	 * Gets the <b>use_node_ver_label</b> value of the Containment object.
	 * </p>
	 * 
	 * @return <b>use_node_ver_label</b> value.
	 */
	public boolean isUseNodeVersionLabel() {
		return useNodeVersionLabel;
	}

	/**
	 * <p>
	 * Sets the <b>use_node_ver_label</b> value of the Containment object.
	 * </p>
	 * 
	 * @param aUseNodeVersionLabel
	 *            <b>use_node_ver_label</b> value.
	 */
	public void setUseNodeVersionLabel(boolean aUseNodeVersionLabel) {
		useNodeVersionLabel = aUseNodeVersionLabel;
	}

	/**
	 * <p>
	 * Gets the <b>version_label</b> value of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>version_label</b> represents the version label for the child object.
	 * </p>
	 * 
	 * @return <b>version_label</b> value.
	 */
	public String getVersionLabel() {
		return versionLabel;
	}

	/**
	 * <p>
	 * Sets the <b>version_label</b> value of the Containment object.
	 * </p>
	 * 
	 * <p>
	 * <b>version_label</b> represents the version label for the child object.
	 * </p>
	 * 
	 * @param aVersionLabel
	 *            <b>version_label</b> value.
	 */
	public void setVersionLabel(String aVersionLabel) {
		versionLabel = aVersionLabel;
	}

	
	/**
	 * Unlike AuditEvent, the collection name follows getObjectType() rather than getDefaultType().
	 * The object type must therefore be set for the documents to land in the intended collections.
	 * No type defaults are merged, and there is no NEW-collection option.
	 */
	@Override
	public void write() {
		DB dbconn = getDBConnection();
		
		String typeName = getObjectType();
		// register the object in the load collection
		BasicDBObject idDbo = new BasicDBObject();
			idDbo.put("type", typeName);
			idDbo.put("objId", getObjectId());
			idDbo.put("status", "extracted");
			idDbo.put("newObjId", "unassigned");
		dbconn.getCollection("load").insert(idDbo);
			
		// getBasicDBObject() does not include the object ID or i_vstamp. They are added only here,
		// so callers that use getBasicDBObject() directly get neither.
		BasicDBObject dbo = getBasicDBObject();
			dbo.put("r_object_id",getObjectId());
			dbo.put("i_vstamp", "1");

		// Always the _sp collection for the object type. A failure here leaves the load record
		// already inserted.
		dbconn.getCollection(typeName + "_sp").insert(dbo);

	}

	@Override
	public String getDefaultType() {
		return "dmr_containment";
	}

	/**
	 * Builds a fresh document on each call. Numbers are stored as text, for example the default
	 * orderNo -1 becomes "-1" and partition 0 becomes "0". Booleans become "1" or "0". An unset
	 * componentId or parentId is written as null.
	 */
	public BasicDBObject getBasicDBObject() {
		BasicDBObject dbo = new BasicDBObject();
		dbo.put("a_contain_desc", containDescription);
		dbo.put("a_contain_type", containType);
		dbo.put("component_id", componentId);
		dbo.put("copy_child", "" + copyChild);
		dbo.put("follow_assembly", followAssembly?"1":"0");
		dbo.put("i_partition", 		"" + partition);
		dbo.put("order_no",		 	"" + orderNo);
		dbo.put("parent_id", parentId);		
		dbo.put("use_node_ver_label", useNodeVersionLabel?"1":"0");
		dbo.put("version_label", versionLabel);		
		// Fixed at "0"; there is no field or setter for it.
		dbo.put("i_is_replica", "0");

		return dbo;
	}

}
