/*
 * Maps the clone operations onto SQL Server. Metadata lookups use the database named by the prefix
 * as catalog and the fixed dbo schema. Table names are qualified as prefix.dbo.name.
 * modifyDocumentumObjectModel widens attribute lengths in dm_type_r and calls createVStampEntry to
 * add a marker row to dmi_vstamp_s. It then commits, or on a dry run rolls back. getIndexes
 * queries the sys catalog views for one row per index, and parseResultSetForIndex turns each row
 * into an IndexDef.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SQLServerShim
	extends AbstractDatabaseShim {
	/**
	 * The SQL server shim alters the Documentum type definitions using native
	 * SQL: the lengths of dm_folder.r_folder_path, dmr_content.i_contents and
	 * similar attributes are set to fixed sizes.
	 */

	public SQLServerShim() {
	}

	public String[] getDefaultDates() {
		// Year first with slashes, 19 characters.
		return new String[] {"1753/01/01 00:00:00"};
	}

	public String getDefaultDate() {
		return "1753/01/01 00:00:00";
	}


	public ResultSet getColumns( String tableName) {
		try {
			// cleanSourcePrefix reduces the prefix to its database name for the catalog argument,
			// and only dbo objects are listed. A SQLException is logged and yields null.
			ResultSet rsTables = this.dmd.getColumns(this.cleanSourcePrefix(), "dbo", tableName, null);
			return rsTables;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving column list for table: " + tableName, sqle);
			return null;
		}
	}

	/**
	 * ".dbo." is tested before "." so that "clone.dbo." loses all five characters, not only its
	 * final dot.
	 */
	private String cleanSourcePrefix() {
		String prefix = this.getPrefix();

		// The prefix must not be null here. "clone.dbo.", "clone.dbo" and "clone." all become "clone".
		if (prefix.endsWith(".dbo.")) {
			return prefix.substring(0, prefix.length() - 5);
		}
		else if (prefix.endsWith(".dbo")) {
			return prefix.substring(0, prefix.length() - 4);
		}
		else if (prefix.endsWith(".")) {
			return prefix.substring(0, prefix.length() - 1);
		}

		return prefix;
	}


	public ResultSet getTables(String tablePrefix) {
		try {
			String[] typeList = {"TABLE"};

		    // No name pattern is passed, so every dbo table in that database is listed.
		    ResultSet rsTables = this.dmd.getTables(this.cleanSourcePrefix(), "dbo", null, typeList);
			return rsTables;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	public ResultSet getViews(String tableName) {
		try {
			String[] typeList = {"VIEW"};

		    // The % makes the name a prefix pattern within dbo.
		    ResultSet rsViews = this.dmd.getTables(this.cleanSourcePrefix(), "dbo", tableName + "%", typeList);
			return rsViews;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	/**
	 * The three handled prefix shapes give the same form: "clone.dbo.", "clone.dbo" and "clone"
	 * all turn "DM_TYPE_S" into "clone.dbo.dm_type_s". A null or empty prefix returns the name
	 * unqualified and uncleaned.
	 */
	public String getTableName(String tableName) {
		if ((prefix == null) || (prefix.equals("")))
			return tableName;

		if (prefix.endsWith(".dbo.")) {
			return (prefix + clean(tableName));
		}
		else if (prefix.endsWith(".dbo")) {
			return (prefix + "." + clean(tableName));
		}

		return (prefix + ".dbo." + clean(tableName));
	}

	public String clean(String tableName) {
		// Only adm_turbo_size and the dm_, dmi_, dmc_ and dmr_ prefixes are lower-cased here.
		// Other names keep their case.
		String lower = tableName.toLowerCase();
		if (lower.equals("adm_turbo_size") || lower.startsWith("dm_") ||
		    lower.startsWith("dmi_") || lower.startsWith("dmc_") || lower.startsWith("dmr_")) {
			return (lower);
		}

		return tableName;
	}

	public String clean(String tableName, String colName) {
		String lower = tableName.toLowerCase();
		if (lower.equals("adm_turbo_size") || lower.startsWith("dm_") ||
		    lower.startsWith("dmi_") || lower.startsWith("dmc_") || lower.startsWith("dmr_")) {
			return (colName.toLowerCase());
		}

		return colName;
	}


	public String getColumnName(String colName) {
		// Lower-cases every column, whereas the two-argument form lower-cases only columns of the
		// tables clean matches.
		return colName.toLowerCase();
	}

	public String getColumnName(String tableName, String colName) {
		return clean(tableName, colName);
	}

	public String getDateParameter() {
		return "?";
	}

	public boolean requiresIdentityInsertOption() {
		return (true);
	}

	public String getTypeAsScript(int dataType, long size, boolean isNullable) {
		StringBuffer sb = new StringBuffer();

		switch (dataType) {
			case Types.TINYINT:
				sb.append(" tinyint");
				break;

			case Types.CHAR:
			case Types.NCHAR:
				// Character types become Unicode nchar or nvarchar with the size unchanged.
				// Unlisted types add no type text.
				sb.append(" nchar(" + size + ")");
				break;

			case Types.LONGNVARCHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
				sb.append(" nvarchar(" + size + ")");
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				sb.append(" datetime");
				break;

			case Types.FLOAT:
			case Types.DOUBLE:
				sb.append(" float");
				break;

			case Types.INTEGER:
				sb.append(" int");
				break;

			case Types.SMALLINT:
				sb.append(" smallint");
				break;

			case Types.BIGINT:
				sb.append(" bigint");
				break;

			case Types.BIT:
				sb.append(" bit");
				break;

			case Types.BINARY:
				sb.append(" binary(" + size + ")");
				break;
		}

		// Every fragment starts with a space, e.g. a non-nullable NVARCHAR of size 64 gives "
		// nvarchar(64) not null".
		if (!isNullable) {
			sb.append(" not null");
		}

		return sb.toString();
	}


	/**
	 * Modifies dm_type_r, where objects are defined, and in special cases,
	 * make changes specific to certain cases.
	 */
	public void modifyDocumentumObjectModel(boolean isDryRun) {
        // Each UPDATE is expected to change exactly one dm_type_r row. Any other count only logs a
        // warning. path_name is set to 765 here, where the PostgreSQL shim uses 200.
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
        	"UPDATE dm_type_r SET attr_length = 765 WHERE attr_name = 'path_name' AND r_object_id IN " +
			"(SELECT r_object_id FROM dm_type_s WHERE name = 'dm_assembly')");
        if (assemblyRows != 1)
        	lgr.warn("Error updating path_name in dm_assembly type definition");
        else
        	lgr.info("dm_assembly.path_name modified");

        // The vstamp insert runs before the commit or rollback below, so that same call also ends
        // it.
        createVStampEntry();

        if (!isDryRun)
        	this.commit();
        else
        	this.rollback();
	}

    /**
     * Derives the new r_object_id from the current maximum by keeping its first 8 characters and
     * appending "7f000001". For example, a maximum of "0000000180000123" gives "000000017f000001".
     * The table name goes through getTableName, whose clean lower-cases both spellings, so the
     * select and the insert hit the same table.
     */
    private void createVStampEntry() {
		ResultSet getIDColl = null;

		try {
    		getIDColl = executeQuery("SELECT MAX(r_object_id) AS maxid FROM " + getTableName("dmi_vstamp_s"));

    		if (getIDColl.next()) {
    			String maxID = getIDColl.getString("maxid");

    			// The SQL Server vstamp entry ends in "7f000001"
    			String newID = maxID.substring(0,8) + "7f000001";

        		// The second argument passes the duplicate-key message to executeUpdate. A result
        		// of -1 is logged as the row already existing, and any other count except 1 is
        		// logged as an error.
        		long updCount = executeUpdate( "INSERT " + getTableName("DMI_VSTAMP_S") +
        				" (r_object_id, i_application, i_stamp, i_vstamp) VALUES('" + newID + "', 'sqlserversysobj', '0', '70')",
        				"Cannot insert duplicate key row");

        		if (updCount != 1) {
        			if (updCount == -1)
        				lgr.info("vstamp entry already present in cloned table");
        			else
        				lgr.error("Error inserting new ID into the vstamp table. ID=" + newID);
        		}
        		else
        			lgr.info("Inserted SQL server flag in vstamp table");
    		}
    		else
    			lgr.error("Cannot retrieve ID from dmi_vstamp_s table");
		}
		catch(Exception e) {
			// Any exception is logged and not rethrown, including the one raised when the table is
			// empty and maxid is null. The caller carries on to commit or roll back.
			lgr.error("Error inserting vstamp entry: " + e.getMessage(), e);
		}
		finally {
			// The result set is closed in finally, whether or not the insert succeeded.
			if (getIDColl != null) {
				try {
					getIDColl.close();
				} catch (SQLException sqle) {
					lgr.error("Error closing vstamp result set", sqle);
				}
			}
		}
	}

	public ResultSet getIndexes(String tableName) {
		// Finds each index with index_id above 0, which excludes heaps, on the non-system table
		// with this name. CROSS APPLY with FOR XML PATH('') joins the column names in key_ordinal
		// order into a string like "a,b,", and substring with len-1 removes the trailing comma.
		// table_view is schema.table, e.g. "dbo.dm_type_s". Quotes in the name are doubled.
		String sql = "select i.[name] as index_name," +
		             "substring(column_names, 1, len(column_names)-1) as [columns]," +
		             "i.type," +
		             "i.is_unique," +
		             "schema_name(t.schema_id) + '.' + t.[name] as table_view " +
					 "from sys.objects t " +
					 "inner join sys.indexes i " +
						"on t.object_id = i.object_id  " +
					 "cross apply (select col.[name] + '," +
								  "' from sys.index_columns ic " +
									  "inner join sys.columns col " +
										  "on ic.object_id = col.object_id " +
										  "and ic.column_id = col.column_id " +
								  "where ic.object_id = t.object_id " +
									 "and ic.index_id = i.index_id " +
										"order by key_ordinal " +
										"for xml path ('') ) D (column_names)  " +
					 "where t.is_ms_shipped <> 1 " +
					 "and index_id > 0 " +
					 "and t.[name] = '" + String.valueOf(tableName).replace("'", "''") + "' " +
					 "order by i.[name]";

		return this.executeQuery(sql);
	}

	public boolean createIndex(IndexDef ix) {
		StringBuffer sql = new StringBuffer("CREATE ");

		if (ix.isUnique()) {
			// All indexes are created nonclustered, so a table may hold several unique indexes.
			sql.append("UNIQUE NONCLUSTERED INDEX ");
		}
		else {
			sql.append("NONCLUSTERED INDEX ");
		}

		sql.append(ix.getName()).append(" ON ").append(ix.getTableName()).append("(");

		// bFirst puts commas only between columns.
		boolean bFirst = true;
		for (String colName : ix.getColumns()) {
			if (!bFirst) {
				sql.append(",");
			}
			else {
				bFirst = false;
			}
			sql.append(colName);
		}

		// ALLOW_PAGE_LOCKS = OFF turns off page-level locking for the new index.
		sql.append(") WITH (ALLOW_PAGE_LOCKS = OFF)");

		return this.execute(sql.toString());
	}

	public IndexDef parseResultSetForIndex(ResultSet rs) throws SQLException {
		// A leading "dbo." is removed, so "dbo.dm_type_s" becomes "dm_type_s", while other schemas
		// stay qualified. A nonzero is_unique means unique, and the index type number is passed
		// through unchanged.
		String tableName = rs.getNString("table_view");
		if (tableName.startsWith("dbo."))
			tableName = tableName.substring(4);

		return new IndexDef(rs.getString("index_name"), tableName, (rs.getInt("is_unique") != 0),
							  rs.getInt("type"), rs.getString("columns"));
	}

	public boolean hasVStampEntry() {
		return true;
	}


}
