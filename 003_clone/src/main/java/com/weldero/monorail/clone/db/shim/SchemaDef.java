package com.weldero.monorail.clone.db.shim;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds table definitions keyed by the exact name each came back with. A read error ends loading
 * early, so the schema may be partial.
 */
public class SchemaDef {
	Logger lgr = Logger.getLogger(this.getClass());
	HashMap<String, TableDef> tables = new HashMap<String, TableDef>();

	// Constructor - reverse engineers the schema when created

	public SchemaDef(String whichDB, IDatabaseShim shim, String prefix) {
		try (ResultSet rs = shim.getTables(prefix)) {
			int count = 0;
			lgr.info("Loading schema: " + whichDB);
			while (rs.next()) {
				// Column 3 of the table listing is taken as the table name.
				String tableName = rs.getString(3);
				tables.put(tableName, shim.getTableDef(tableName));
				count++;
				if ((count % 20) == 0) {
					lgr.info("Loaded " + count + " tables...");
				}
			}
			rs.close();
			lgr.info("Schema loaded. Label=" + whichDB + " count=" + count);
		} catch (SQLException sqle) {
			lgr.error("Error reading schema (prefix: " + prefix, sqle);
		}
	}

	/**
	 * Returns a copy, so callers can change the list without touching the map. Its order follows
	 * the HashMap and is not fixed.
	 */
	public ArrayList<String> getTableList() {
		ArrayList<String> tableNames = new ArrayList<String>();
		for (String tableName : tables.keySet()) {
			tableNames.add(tableName);
		}
		return tableNames;
	}

	// Table lookup services

	public TableDef getTableDef(String tableName) {
		// Only the exact, all-lower and all-upper spellings are tried. A key stored as "Orders" is
		// found only by "Orders", even though hasTable matches any case.
		TableDef td = tables.get(tableName);
		// If no match, try different cases
		if (td == null) {
			td = tables.get(tableName.toLowerCase());
			if (td == null) {
				return tables.get(tableName.toUpperCase());
			}
		}
		return td;
	}

	// Return true if a matching table exists (in any case).

	public boolean hasTable(String tableName) {
		for (String s : tables.keySet()) {
			if (s.equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	// Reload the definition of a single table
	// TODO: Doesn't update schema, just table

	public void reloadTableSchema(IDatabaseShim shim, String tableName) {
		// The definition is stored under the name exactly as passed, so a different case adds a
		// second entry.
		tables.put(tableName, shim.getTableDef(tableName));
	}

	// Dump a version of the schema to disk as properties
	// (table.column.dataType / .size / .nullable), the same keys read as
	// table overrides.

	public void dumpSchema(String dumpFileName) {
		Properties props = new Properties();
		for (String tableName : tables.keySet()) {
			TableDef td = tables.get(tableName);
			for (ColumnDef cd : td) {
				// The lower-cased keys match what TableOverrides looks up, so a dump can be edited
				// and read back as overrides.
				String prefix = tableName.toLowerCase() + "." + cd.getColumnName().toLowerCase();
				props.put(prefix + ".dataType", "" + cd.getDataType());
				props.put(prefix + ".size", "" + cd.getColumnSize());
				props.put(prefix + ".nullable", "" + cd.isNullable());
			}
		}
		try (FileWriter fw = new FileWriter(dumpFileName)) {
			props.store(fw, "Auto-generated schema dump: " + new Date());
		} catch (IOException e) {
			lgr.error("Error dumping schema definition", e);
		}
	}
}
