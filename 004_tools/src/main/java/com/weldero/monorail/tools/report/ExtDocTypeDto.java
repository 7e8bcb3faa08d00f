/*
 * Plain mutable holder for a type name and three long figures named for the single-valued count,
 * the repeating count and a distinct-id count. Values are set through the constructor or the
 * setters, and nothing checks them or derives one from another.
 */
package com.weldero.monorail.tools.report;

public class ExtDocTypeDto {
	
	private String typeName;
	private long spTypeCount;
	private long rpTypeCount;
	private long distinctId;
	
	/**
	 * Stores the arguments as given, with no range or null checks.
	 */
	public ExtDocTypeDto(String typeName, long spTypeCount,long rpTypeCount,long distinctId) {
		super();
		this.typeName = typeName;
		this.spTypeCount = spTypeCount;
		this.rpTypeCount = rpTypeCount;
		this.distinctId = distinctId;
	}
	
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public long getSpTypeCount() {
		return spTypeCount;
	}
	public void setSpTypeCount(long spTypeCount) {
		this.spTypeCount = spTypeCount;
	}
	public long getRpTypeCount() {
		return rpTypeCount;
	}
	public void setRpTypeCount(long rpTypeCount) {
		this.rpTypeCount = rpTypeCount;
	}
	public long getDistinctId() {
		return distinctId;
	}
	public void setDistinctId(long distinctId) {
		this.distinctId = distinctId;
	}
	
	

}
