/*
 * Gives one handle to both the table map and the iType map.
 */
package com.weldero.monorail.clone.utils;

public interface IMapAccess {
	public TableMap getTableMap();
	public ITypeMap getITypeMap();
}
