/*
 * Plain holder for the values of one copy operation: the content object id, the system object id,
 * the old and new ids, a format and a size.
 */
package com.weldero.monorail.common;

public class CopyParams {
	
	private String contentObjectID;
	private String sysObjectID;
	private String oldID;
	private String newID;
	private String format;
	private long size;
	
	/**
	 * Leaves every String null and size 0, to be filled through the setters.
	 */
	public CopyParams(){	
	}
	

	/**
	 * The argument order differs from the field order: sysObjectID comes fifth, after format, and
	 * size comes last.
	 */
	public CopyParams(String contentObjectID, String oldID, String newID, String format, String sysObjectID, long size) {
		this.contentObjectID = contentObjectID;
		this.oldID = oldID;
		this.newID = newID;
		this.format = format;
		this.sysObjectID = sysObjectID;
		this.size = size;
	}

	public String getContentObjectID() {
		return contentObjectID;
	}

	public void setContentObjectID(String contentObjectID) {
		this.contentObjectID = contentObjectID;
	}

	public String getOldID() {
		return oldID;
	}

	public void setOldID(String oldID) {
		this.oldID = oldID;
	}

	public String getNewID() {
		return newID;
	}

	public void setNewID(String newID) {
		this.newID = newID;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSysObjectID() {
		return sysObjectID;
	}

	public void setSysObjectID(String sysObjectID) {
		this.sysObjectID = sysObjectID;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
}
