/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

public class DfAttr implements IDfAttr {

	private final String name;
	private final int dataType;
	private final int length;
	private final boolean repeating;

	public DfAttr(String name, int dataType, int length, boolean repeating) {
		this.name = name;
		this.dataType = dataType;
		this.length = length;
		this.repeating = repeating;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public int getLength() {
		return length;
	}

	public boolean isRepeating() {
		return repeating;
	}
}
