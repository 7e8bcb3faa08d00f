package com.weldero.monorail.api.attributes;

/**
 * One field rename of a SimpleFieldMappingSet: the original field name and the name it gets.
 */
public class SimpleFieldMapping {

	private String origName;
	private String newName;

	public SimpleFieldMapping(String origName, String newName) {
		this.origName = origName;
		this.newName = newName;
	}

	public String getOrigName() {
		return origName;
	}

	public String getNewName() {
		return newName;
	}
}
