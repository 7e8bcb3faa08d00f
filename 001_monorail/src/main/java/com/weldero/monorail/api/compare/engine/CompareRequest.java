/*
 * Holds one comparison job: the object ID, or a group name when findByName is on, plus the type
 * read on the source side and the type read on the target side.
 */
package com.weldero.monorail.api.compare.engine;

public class CompareRequest {
	
	String objectId;
	String origType;
	String newType;
	
	public CompareRequest() {}
	
	public CompareRequest(String objectId, String origType, String newType) {
		setObjectId(objectId);
		setOrigType(origType);
		setNewType(newType);
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getOrigType() {
		return origType;
	}

	public void setOrigType(String origType) {
		this.origType = origType;
	}

	public String getNewType() {
		return newType;
	}

	public void setNewType(String newType) {
		this.newType = newType;
	}
	
	
}
