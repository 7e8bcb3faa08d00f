/*
 * Maps the clone operations onto PostgreSQL. Metadata lookups are limited to the schema named by
 * the configured prefix. Names keep their case, except those of the listed dm_, dmi_, dmc_, dmr_,
 * d2_ and x3_ tables and adm_turbo_size, which are lower-cased. modifyDocumentumObjectModel widens
 * attribute lengths in dm_type_r, deletes the sqlserversysobj vstamp row, and commits only outside
 * a dry run. Indexes are read from pg_indexes, their columns are parsed from the stored definition
 * text, and each is recreated with the table name appended to its name.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class PostgresShim extends AbstractDatabaseShim {

	public String[] getDefaultDates() {
		// Uses dashes, unlike the slash-separated dates of the other shims.
		return new String[] { "1753-01-01 00:00:00" };
	}

	public String getDefaultDate() {
		return "1753-01-01 00:00:00";
	}

	public ResultSet getColumns(String tableName) {
		try {
			// The cleaned prefix is the schema filter, so prefix "clone." limits results to schema
			// "clone". The table name is passed unchanged. A SQLException is logged and yields
			// null.
			ResultSet rsTables = this.dmd.getColumns(null, this.cleanPrefix(), tableName, null);
			return rsTables;

		} catch (SQLException sqle) {
			lgr.error("Error retrieving column list for table: " + tableName, sqle);
			return null;
		}

	}

	public ResultSet getTables(String tablePrefix) {
		try {
			String[] typeList = { "TABLE" };

			ResultSet rsTables = this.dmd.getTables(null, this.cleanPrefix(), null, typeList);
			return rsTables;

		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	public String getTableName(String tableName) {
		// No case change is applied, e.g. prefix "clone." and table "dm_type_s" give
		// "clone.dm_type_s".
		return (cleanPrefix() + "." + tableName);
	}

	public String getDateParameter() {
		// The date is bound directly as the parameter, without the conversion call the Oracle shim
		// wraps around it.
		return "?";
	}

	public boolean requiresSpecificSetMethod() {
		return true;
	}

	public String getColumnName(String colName) {
		return colName;
	}

	public String getColumnName(String tableName, String colName) {
		return colName;
	}

	public String getTypeAsScript(int dataType, long size, boolean isNullable) {
		StringBuffer sb = new StringBuffer();

		// Lengths are capped at 10 MB
		if (size > (1024 * 1024) * 10)
			size = 10485760;

		// After the cap, a size of 20000000 becomes 10485760 (10 * 1024 * 1024) inside CHAR(...)
		// or VARCHAR(...). FLOAT also writes the capped size as its precision.
		switch (dataType) {
		case Types.CHAR:
		case Types.NCHAR:
			sb.append(" CHAR(" + size + ")");
			break;

		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			sb.append(" VARCHAR(" + size + ")");
			break;

		case Types.BIT:
		case Types.BOOLEAN:
			sb.append(" BOOLEAN");
			break;

		case Types.SMALLINT:
		case Types.TINYINT:
			sb.append(" SMALLINT");
			break;

		case Types.BIGINT:
			sb.append(" BIGINT");
			break;

		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			sb.append(" TIMESTAMP");
			break;

		case Types.FLOAT:
			sb.append(" FLOAT(" + size + ")");
			break;

		case Types.DOUBLE:
			sb.append(" DOUBLE PRECISION");
			break;

		case Types.INTEGER:
			sb.append(" INT");
			break;
		}

		// A non-nullable BIGINT gives " BIGINT NOT NULL", and a type not listed gives only " NOT
		// NULL" or an empty string.
		if (!isNullable) {
			sb.append(" NOT NULL");
		}

		return sb.toString();
	}

	/**
	 * A prefix ending in a quote and a dot loses its first character and its last two, e.g.
	 * "\"Clone\"." becomes "Clone". Any other prefix loses one trailing dot, so "clone." becomes
	 * "clone". Null or blank prefixes are returned unchanged.
	 */
	private String cleanPrefix() {
		String prefix = getPrefix();
		if ((prefix != null) && (prefix.trim().length() > 0)) {
			if (prefix.endsWith("\".")) {
				return prefix.substring(1, prefix.length() - 2);
			} else if (prefix.endsWith(".")) {
				return prefix.substring(0, prefix.length() - 1);
			}
		}
		return prefix;
	}

	public String clean(String tableName) {
		// The match ignores case, e.g. "DM_TYPE_S" becomes "dm_type_s" while "MyTable" keeps its
		// case.
		String lower = tableName.toLowerCase();
		if (lower.equals("adm_turbo_size") || lower.startsWith("dm_") || lower.startsWith("dmi_")
				|| lower.startsWith("dmc_") || lower.startsWith("dmr_") || lower.startsWith("d2_")
				|| lower.startsWith("x3_")) {
			return lower;
		}

		return tableName;
	}

	public String clean(String tableName, String colName) {
		// The prefix list must stay the same as in clean(String) so that a table and its columns
		// are folded together.
		String lower = tableName.toLowerCase();
		if (lower.equals("adm_turbo_size") || lower.startsWith("dm_") || lower.startsWith("dmi_")
				|| lower.startsWith("dmc_") || lower.startsWith("dmr_") || lower.startsWith("d2_")
				|| lower.startsWith("x3_")) {
			return colName.toLowerCase();
		}

		return colName;
	}

	public void modifyDocumentumObjectModel(boolean isDryRun) {
		// Each UPDATE sets the length of one attribute in dm_type_r, found through the owning
		// type's r_object_id in dm_type_s, and is expected to change exactly one row. Any other
		// count, including 0, only logs a warning, and the remaining steps still run.
		long folderPathRows = executeUpdate(
				"UPDATE dm_type_r SET attr_length = 450 WHERE attr_name = 'r_folder_path' AND r_object_id IN " +
						"(SELECT r_object_id FROM dm_type_s WHERE name = 'dm_folder')");
		if (folderPathRows != 1)
			lgr.warn("Error updating r_folder_path in dm_folder type definition");
		else
			lgr.info("dm_folder.r_folder_path modified");

		long contentsRows = executeUpdate(
				"UPDATE dm_type_r SET attr_length = 255 WHERE attr_name = 'i_contents' AND r_object_id IN " +
						"(SELECT r_object_id FROM dm_type_s WHERE name = 'dmr_content')");
		if (contentsRows != 1)
			lgr.warn("Error updating i_contents in dmr_content type definition");
		else
			lgr.info("dmr_content.i_contents modified");

		long otherContentsRows = executeUpdate(
				"UPDATE dm_type_r SET attr_length = 255 WHERE attr_name = 'i_other_contents' AND r_object_id IN " +
						"(SELECT r_object_id FROM dm_type_s WHERE name = 'dmr_content')");
		if (otherContentsRows != 1)
			lgr.warn("Error updating i_other_contents in dmr_content type definition");
		else
			lgr.info("dmr_content.i_other_contents modified");

		long subcontentRows = executeUpdate(
				"UPDATE dm_type_r SET attr_length = 255 WHERE attr_name = 'i_contents' AND r_object_id IN " +
						"(SELECT r_object_id FROM dm_type_s WHERE name = 'dmi_subcontent')");
		if (subcontentRows != 1)
			lgr.warn("Error updating i_contents in dmi_subcontent type definition");
		else
			lgr.info("dmi_subcontent.i_contents modified");

		long assemblyRows = executeUpdate(
				"UPDATE dm_type_r SET attr_length = 200 WHERE attr_name = 'path_name' AND r_object_id IN " +
						"(SELECT r_object_id FROM dm_type_s WHERE name = 'dm_assembly')");
		if (assemblyRows != 1)
			lgr.warn("Error updating path_name in dm_assembly type definition");
		else
			lgr.info("dm_assembly.path_name modified");
		
		// Deletes the marker row that SQLServerShim.createVStampEntry inserts under i_application
		// 'sqlserversysobj'. Its result is not inspected.
		execute("DELETE FROM dmi_vstamp_s WHERE i_application = 'sqlserversysobj'");
		if (!isDryRun)
			commit();

	}

	public ResultSet getViews(String tableName) {
		try {
			String[] typeList = { "VIEW" };

			// The cleaned prefix is the schema filter, and the % makes the name a prefix pattern.
			ResultSet rsViews = this.dmd.getTables(null, this.cleanPrefix(), tableName + "%", typeList);
			return rsViews;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	public ResultSet getIndexes(String tableName) {
		// pg_indexes gives one row per index, with indexname, tablename and the indexdef text that
		// parseResultSetForIndex reads. Quotes in the name are doubled so it stays one literal.
		String sql = "select * from pg_indexes where tablename = '" + String.valueOf(tableName).replace("'", "''") + "'";
		return this.executeQuery(sql);
	}

	/*
	 * The dm_message_attachment, dm_message_address, dm_message_user_data and
	 * dm_message_route tables always get non-unique indexes.
	 */
	public boolean createIndex(IndexDef ix) {
		StringBuffer sql = new StringBuffer("CREATE ");

		String tableName = ix.getTableName().toLowerCase();
		if (ix.isUnique() && !tableName.equals("dm_message_attachment") &&
				!tableName.equals("dm_message_address") && !tableName.equals("dm_message_user_data") &&
				!tableName.equals("dm_message_route")) {
			sql.append("UNIQUE INDEX ");
		} else {
			sql.append("INDEX ");
		}
		// The index name gets the lower-cased table name appended, e.g. index "ix1" on "DM_TYPE_S"
		// becomes "ix1_dm_type_s". The ON clause keeps the table name as given.
		sql.append(ix.getName() + "_" + tableName).append(" ON ").append(ix.getTableName()).append(" USING btree(");

		// bFirst puts commas only between columns.
		boolean bFirst = true;
		for (String colName : ix.getColumns()) {
			if (!bFirst) {
				sql.append(",");
			} else {
				bFirst = false;
			}
			sql.append(colName);
		}
		sql.append(")");

		return this.execute(sql.toString());
	}

	public IndexDef parseResultSetForIndex(ResultSet rs) throws SQLException {
		// indexdef holds the full CREATE INDEX text, so uniqueness is found by searching for "
		// unique " after lower-casing. For "CREATE UNIQUE INDEX i ON t USING btree (a, b)",
		// bUnique is true and columns is the text between the first "(" and the first ")", here
		// "a, b". The fourth IndexDef argument is fixed at -79.
		String cmd = rs.getString("indexdef");
		boolean bUnique = cmd.toLowerCase().contains(" unique ");

		int openParen = cmd.indexOf("(");
		int closeParen = cmd.indexOf(")");

		String columns = cmd.substring(openParen + 1, closeParen);
		return new IndexDef(rs.getString("indexname"), rs.getString("tablename"), bUnique, -79, columns);
	}

	@Override
	public boolean dropTable(String tableName, boolean isDryRun) {
		boolean bOK = false;
		// CASCADE is appended before qualification, so the statement reads e.g. "DROP TABLE
		// clone.dm_x CASCADE", which also drops objects that depend on the table.
		String sql = "DROP TABLE " + getTableName(tableName + " CASCADE");
		Statement stmt = null;

		lgr.info("Dropping table: " + sql);

		try {
			stmt = c.createStatement();
			stmt.execute(sql);
			lgr.info("Table: " + tableName + " dropped");
			bOK = true;
		} catch (Exception exe) {
			// Any failure only logs a warning, and the method returns false.
			lgr.warn("Cannot drop table " + tableName + ": " + exe.getMessage());
		} finally {
			// The commit runs in finally, even after a failed drop, unless this is a dry run. The
			// statement is then closed.
			if (!isDryRun) {
				this.commit();
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException closeException) {
					lgr.error("Cannot close statement", closeException);
				}
			}
		}

		return bOK;
	}

	public boolean hasVStampEntry() {
		return false;
	}
}
