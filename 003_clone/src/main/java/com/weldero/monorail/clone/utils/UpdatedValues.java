/*
 * Holds one copied row: the sysobject ID with its size and the content ID with its size.
 * updateContentSize creates one per result row, and writeToMongoDB reads the four getters into the
 * SysObjectID, ContentID, SysObjectSize and ContentSize document fields.
 */
package com.weldero.monorail.clone.utils;

public class UpdatedValues {
	private String sysObjectID = null;
	private String csObjectID = null;
	private double sysCntSize = 0.0;
	private double csCntSize = 0.0;
	
	public UpdatedValues(String sysID, String cntID, double sysSize, double cntSize ){
		this.sysObjectID = sysID;
		this.csObjectID = cntID;
		this.sysCntSize = sysSize;
		this.csCntSize = cntSize;
		
	}

	public String getSysObjectID() {
		return sysObjectID;
	}

	public void setSysObjectID(String sysObjectID) {
		this.sysObjectID = sysObjectID;
	}

	public String getCsObjectID() {
		return csObjectID;
	}

	public void setCsObjectID(String csObjectID) {
		this.csObjectID = csObjectID;
	}

	public double getSysCntSize() {
		return sysCntSize;
	}

	public void setSysCntSize(double sysCntSize) {
		this.sysCntSize = sysCntSize;
	}

	public double getCsCntSize() {
		return csCntSize;
	}

	public void setCsCntSize(double csCntSize) {
		this.csCntSize = csCntSize;
	}

}
