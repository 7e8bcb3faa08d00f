package com.weldero.monorail.repositorytools.types;

import java.util.ArrayList;

import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;

/**
 * A repository type and the base type its hierarchy is read up to.
 */
public class TypeHelper {

	private IDfType type;
	private IDfType baseType;

	/**
	 * A type the repository does not know ends in a DfException.
	 */
	public void setType(IDfSession sess, String typeName) throws DfException {
		type = lookup(sess, typeName);
	}

	public IDfType getType() {
		return type;
	}

	public void setBaseType(IDfSession sess, String typeName) throws DfException {
		baseType = lookup(sess, typeName);
	}

	public String getBaseTypeName() throws DfException {
		return baseType.getName();
	}

	private IDfType lookup(IDfSession sess, String typeName) throws DfException {
		IDfType found = sess.getType(typeName);
		if (found == null)
			throw new DfException("Type does not exist: " + typeName);
		return found;
	}

	/**
	 * The names from the base type (or the hierarchy's root) down to the type itself, root first.
	 */
	public ArrayList<String> getAncestorTypeNames() throws DfException {
		ArrayList<String> names = new ArrayList<String>();
		for (IDfType t = type; t != null; t = t.getSuperType()) {
			names.add(0, t.getName());
			if (baseType != null && t.getName().equals(baseType.getName()))
				break;
		}
		return names;
	}
}
