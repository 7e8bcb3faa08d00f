/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

/** A type from dm_type_s (name, super_name, ...) with its attributes, inherited ones first. */
class DfType extends DfPersistentObject implements IDfType {

	private final List<IDfAttr> typeAttrs;

	DfType(DfSession session, Map<String, Object> row, List<IDfAttr> typeAttrs) {
		super(session, row, new ArrayList<Map<String, Object>>(), new ArrayList<IDfAttr>());
		this.typeAttrs = typeAttrs;
	}

	public String getName() {
		return getString("name");
	}

	public IDfType getSuperType() throws DfException {
		String superName = getString("super_name");
		return superName.isEmpty() ? null : session.getType(superName);
	}

	public int getTypeAttrCount() {
		return typeAttrs.size();
	}

	public IDfAttr getTypeAttr(int index) {
		return typeAttrs.get(index);
	}

	public String getTypeAttrNameAt(int index) {
		return typeAttrs.get(index).getName();
	}

	public boolean isTypeOf(String typeName) {
		return getName().equals(typeName);
	}

	public boolean isSubTypeOf(String typeName) throws DfException {
		for (IDfType t = getSuperType(); t != null; t = t.getSuperType())
			if (t.getName().equals(typeName))
				return true;
		return false;
	}
}
