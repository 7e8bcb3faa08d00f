/*
 * Holds a table's columns and indexes in the order they were added and answers lookups against
 * them. Column lookups ignore case and stop at the first match, while index checks pass each
 * stored index to IndexDef.isCompatible.
 */
package com.weldero.monorail.clone.db.shim;

import java.util.ArrayList;
import java.util.Iterator;

// Holds a table definition including all indexes and columns
public class TableDef implements Iterable<ColumnDef>{
	private String name;
	private ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
	private ArrayList<IndexDef> indexes = new ArrayList<IndexDef>();
	public TableDef (String name) {
		this.name=name;
	}
	public void addColumn (ColumnDef cd) {
		columns.add(cd);
	}
	public boolean hasColumn(String colname) {
		for (ColumnDef cd : columns) {
			if(cd.getColumnName().equalsIgnoreCase(colname)) {
				return true;
			}
		}
		return false;
	}
	public void addIndex(IndexDef ix) {
		indexes.add(ix);
	}
	public boolean hasIndex(IndexDef ix) {
		return hasIndex(ix,false);
	}
	public boolean hasIndex(IndexDef ix, boolean nameMatch) {
		for (IndexDef thisIX : indexes ) {
			if (thisIX.isCompatible(ix, nameMatch)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the live list, so a caller that adds or removes entries changes this table
	 * definition.
	 */
	public ArrayList<IndexDef> getIndexes() {
		return indexes;
	}
	public ColumnDef getColumn (String colname) {
		for (ColumnDef cd : columns) {
			if (cd.getColumnName().equalsIgnoreCase(colname)) {
				return cd;
			}
		}
		// Null means no column has that name in any case, so callers must check before use.
		return null;
	}
	@Override
	public Iterator<ColumnDef> iterator() {
		return columns.iterator();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
