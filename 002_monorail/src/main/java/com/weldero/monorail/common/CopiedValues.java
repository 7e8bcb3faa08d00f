/*
 * Plain holder for one copied item: its object id, a system object id, the new id assigned to it
 * and a content size.
 */
package com.weldero.monorail.common;

public class CopiedValues {
	
	private String objId;
	private String sysObjId;
	private String newID;
	private long cntSize;
	
	public CopiedValues() {
		
	}

	/**
	 * The arguments come in the order objId, newID, sysObjId, unlike the field order, and cntSize
	 * stays 0 until setCntSize is called.
	 */
	public CopiedValues(String objId, String newID, String sysObjId) {
		this.objId = objId;
		this.newID = newID;
		this.sysObjId = sysObjId;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getNewID() {
		return newID;
	}

	public void setNewID(String newID) {
		this.newID = newID;
	}

	public String getSysObjId() {
		return sysObjId;
	}

	public void setSysObjId(String sObjId) {
		this.sysObjId = sObjId;
	}

	public long getCntSize() {
		return cntSize;
	}

	public void setCntSize(long cntSize) {
		this.cntSize = cntSize;
	}	

	
}
