package com.weldero.monorail.tools.report;

/**
 * Holds the count of load documents of one type, for the report templates.
 */
public class DocTypeDto {

	private String typeName;
	private long typeCount;

	public DocTypeDto(String typeName, long typeCount) {
		this.typeName = typeName;
		this.typeCount = typeCount;
	}

	public String getTypeName() {
		return typeName;
	}

	public long getTypeCount() {
		return typeCount;
	}
}
