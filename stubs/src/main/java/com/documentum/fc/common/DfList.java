/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

import java.util.ArrayList;
import java.util.List;

/** A list of values, as the apply call takes its argument names, data types and values. */
public class DfList implements IDfList {

	private final List<String> values = new ArrayList<String>();

	public void appendString(String value) {
		values.add(value);
	}

	public String getString(int index) {
		return values.get(index);
	}

	public int getCount() {
		return values.size();
	}
}
