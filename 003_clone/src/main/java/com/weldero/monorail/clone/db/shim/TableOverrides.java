/*
 * Loads optional per-column overrides from a properties file named by the table.overrides system
 * property and applies them to copies of column definitions. If the property is unset or loading
 * fails, no overrides exist and applyOverride returns an unchanged copy.
 */
package com.weldero.monorail.clone.db.shim;

import com.weldero.monorail.api.util.PropertyUtility;

import java.util.Properties;

import org.apache.log4j.Logger;

public class TableOverrides {

	private static final String TABLE_OVERRIDES_FILE = "table.overrides";

	Properties props = new Properties();
	Logger lgr = Logger.getLogger(this.getClass());

	public TableOverrides() {
		String fileName = System.getProperty(TABLE_OVERRIDES_FILE);
		if (fileName != null) {
			try {
				PropertyUtility.loadFrom(props, fileName);
			} catch (Exception e) {
				lgr.error("Error reading table overrides", e);
			}
		}
	}

	// Check for optional overrides for this table / column and apply
	// them to a copy of this column

	ColumnDef applyOverride(String tableName, ColumnDef cd) {
		// Works on a copy so the caller's ColumnDef keeps its values.
		ColumnDef newCD = new ColumnDef(cd);

		// Check for data type override
		String dt = props.getProperty(tableName.toLowerCase() + "." + cd.getColumnName().toLowerCase() + ".dataType");
		if (dt != null) {
			newCD.setDataType(Integer.parseInt(dt));
			lgr.info("Table: " + tableName + ", Column: " + newCD.getColumnName() + " DataType overriden with: " + dt);
		}
		String sz = props.getProperty(tableName.toLowerCase() + "." + cd.getColumnName().toLowerCase() + ".size");
		if (sz != null) {
			newCD.setColumnSize(Integer.parseInt(sz));
			lgr.info("Table: " + tableName + ", Column: " + newCD.getColumnName() + " Size overriden with: " + sz);
		}
		String nl = props.getProperty(tableName.toLowerCase() + "." + cd.getColumnName().toLowerCase() + ".nullable");
		if (nl != null) {
			// parseBoolean gives false for any value other than true, ignoring case.
			newCD.setNullable(Boolean.parseBoolean(nl));
			lgr.info("Table: " + tableName + ", Column: " + newCD.getColumnName() + " Nullable overriden with: " + nl);
		}

		return newCD;
	}
}
