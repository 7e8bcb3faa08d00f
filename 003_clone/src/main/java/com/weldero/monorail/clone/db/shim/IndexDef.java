package com.weldero.monorail.clone.db.shim;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * An index as a name, table, uniqueness flag, type code and ordered list of column names.
 */
public class IndexDef {

	private String name;
	private String tableName;
	private boolean unique;
	private int type;
	private ArrayList<String> columns = new ArrayList<String>();
	
	Logger lgr = Logger.getLogger(getClass());
	
	public IndexDef(String name, String tableName, boolean unique, int type) {
		this.name = name;
		this.tableName = tableName;
		this.unique = unique;
		this.type = type;
	}
	
	public IndexDef(String name, String tableName, boolean unique, int type, String columns) {
		this.name = name;
		this.tableName = tableName;
		this.unique = unique;
		this.type = type;
		addColumns(columns);
	}
	
	public void clearColumns() {
		this.columns.clear();
	}
	
	public void addColumn(String c) {
		columns.add(c);
	}
	
	public void addColumns(String c) {
		addColumns(c, ",");
	}
	
	public void addColumns(String c, String sep) {
		// sep is a regular expression passed to String.split, so "|" or "." must be escaped. Each
		// name is trimmed, so "a, b ,c" gives [a, b, c]. An empty string adds one empty name.
		for (String thisCol: c.split(sep)) {
			columns.add(thisCol.trim());
		}
	}
	
	public IndexDef(String name, String tableName, boolean unique, int type, ArrayList<String> columns) {
		this.name = name;
		this.tableName = tableName;
		this.unique = unique;
		this.type = type;
		// The list is kept by reference, so later changes to the caller's list change this index
		// too.
		this.columns = columns;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return the unique
	 */
	public boolean isUnique() {
		return unique;
	}

	/**
	 * @param unique the unique to set
	 */
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the columns
	 */
	public ArrayList<String> getColumns() {
		return columns;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(ArrayList<String> columns) {
		// Kept by reference, like the list constructor.
		this.columns = columns;
	}
	
	/**
	 * Is this index compatible with another? Both must be on the same table and
	 * have the same number of columns, each column of the other index being part
	 * of this one. A difference in uniqueness is only logged.
	 * 
	 * Name may be excluded from the matching.
	 */
	public boolean isCompatible(IndexDef ix, boolean nameMatch) {
		// The index name is compared only when nameMatch is true.
		if (nameMatch && !getName().equalsIgnoreCase(ix.getName())) {
			return false;
		}
		if (getTableName().equalsIgnoreCase(ix.getTableName())) {
			if (getColumns().size() == ix.getColumns().size()) {
				ArrayList<String> thisColumnList = getColumns();
				for (String col: ix.getColumns()) {
					// Column order is ignored, so [a, b] matches [b, a]. Column names are compared
					// case-sensitively, whereas table and index names ignore case.
					if (!thisColumnList.contains(col)) {
						return false;
					}
				}
				if (isUnique() != ix.isUnique()) {
					lgr.warn("Uniqueness is different for index: " + ix.getName() + " on table: " + ix.getTableName() + " (" + ix.isUnique() + "/" + isUnique() +")");
				}
				return true;
			}
		}
		return false;
	}

}
