/*
 * Maps the generic clone operations onto Oracle. Metadata lookups are limited to the connected
 * user's schema, and table and column names are upper-cased. Column-type and index DDL is built as
 * text. getIndexes runs a dictionary query with one row per index, and parseResultSetForIndex
 * turns each row into an IndexDef, the type createIndex takes. The type-model hook is empty, and
 * isDefaultDate and hasVStampEntry return false.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class OracleShim extends AbstractDatabaseShim {

	/**
	 * Dates are year first with slashes, 19 characters long; the first entry is the same value
	 * getDefaultDate returns.
	 */
	public String[] getDefaultDates() {
		return new String[] {"0001/01/01 00:00:00","1901/01/01 00:00:00","1970/01/01 00:00:00"};
	}

	public String getDefaultDate() {
		return "0001/01/01 00:00:00";
	}
	/**
	 * Returns false for every value, even one listed in getDefaultDates.
	 */
	public boolean isDefaultDate(String rowValue) {
			return false;
	}

	public ResultSet getColumns( String tableName) {
		try {
			// The user name and, through clean, the table name are upper-cased because unquoted
			// Oracle identifiers are stored in upper case. On SQLException the error is logged and
			// null is returned, so callers must handle null.
			ResultSet rsTables = this.dmd.getColumns(null, this.getUserName().toUpperCase(), this.clean(tableName), null);
			return rsTables;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving column list for table: " + tableName, sqle);
			return null;
		}
	}

	/**
	 * Fetches the list of tables owned by the connected user account.
	 */
	public ResultSet getTables(String tablePrefix) {
		try {
			String[] typeList = {"TABLE"};

		    // No name pattern is passed, so every TABLE-type object under the upper-cased user
		    // name is listed.
		    ResultSet rsTables = this.dmd.getTables(null, this.getUserName().toUpperCase(), null, typeList);
			return rsTables;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	public String getTableName(String tableName) {
		// The prefix loses one trailing dot and the whole result is upper-cased, e.g. prefix
		// "clone." and table "dm_type_s" give "CLONE.DM_TYPE_S".
		return (cleanPrefix() + "." + tableName).toUpperCase();
	}

	/**
	 * A null or blank prefix comes back unchanged; otherwise at most one trailing dot is removed.
	 */
	private String cleanPrefix() {
		String prefix = getPrefix();
		if ((prefix != null) && (prefix.trim().length() > 0)) {
			if (prefix.endsWith(".")) {
				return prefix.substring(0, prefix.length() - 1);
			}
		}

		return prefix;
	}

	public String getDateParameter() {
		// SUBSTR keeps the first 19 characters, the length of the getDefaultDate format, so
		// anything after whole seconds is cut off before TO_DATE parses the value.
		return "TO_DATE(SUBSTR(?, 1, 19), 'YYYY.MM.DD HH24:MI:SS')";
	}

	public String getColumnName(String colName) {
		return colName.toUpperCase();
	}

	/**
	 * Finds the indexes of the defined table together with their columns.
	 */
	public ResultSet getIndexes(String tableName) {
		// Joins the index-column and index dictionary views on index name, and LISTAGG folds each
		// index's columns into one comma-separated string ordered by column position. GROUP BY
		// then yields one row per index, and parseResultSetForIndex reads that row. Single quotes
		// in the name are doubled so it stays one literal, and upper() matches the upper-case
		// dictionary names.
		String sql = "select a.table_name, b.index_name, b.uniqueness," +
		             "b.index_type, LISTAGG(a.column_name, ',') WITHIN GROUP (ORDER BY a.column_position) " +
		             " AS columns from all_ind_columns a, all_indexes b" +
		             " where a.index_name=b.index_name and" +
		             " b.table_name = upper('" + String.valueOf(tableName).replace("'", "''") + "') group by " +
		             "a.table_name,b.index_name,  b.uniqueness, " +
		             "b.index_type";

		return this.executeQuery(sql);
	}

	public ResultSet getViews(String tableName) {
		try {
			String[] typeList = {"VIEW"};

		    // The appended % turns the name into a prefix pattern, so "dm_type" also matches a
		    // view named "dm_type_r".
		    ResultSet rsViews = this.dmd.getTables(null, this.getUserName().toUpperCase(), tableName + "%", typeList);
			return rsViews;
		} catch (SQLException sqle) {
			lgr.error("Error retrieving table list", sqle);
			return null;
		}
	}

	public String getColumnName(String tableName, String colName) {
		return colName.toUpperCase();
	}

	public boolean createIndex(IndexDef ix) {
		// Builds CREATE [UNIQUE] INDEX name ON table(cols), with the name, table and columns
		// written as IndexDef holds them. The result is whatever execute reports.
		StringBuffer sql = new StringBuffer("CREATE ");

		if (ix.isUnique()) {
			sql.append("UNIQUE INDEX ");
		}
		else {
			sql.append("INDEX ");
		}
		sql.append(ix.getName()).append(" ON ").append(ix.getTableName()).append("(");

		// bFirst puts commas only between columns, e.g. columns a and b give "(a,b)".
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
		sql.append(")");

		return this.execute(sql.toString());
	}

	@Override
	public String getTypeAsScript(int dataType, long size,
			boolean isNullable) {

		StringBuffer sb = new StringBuffer();

		// Types not listed here add no type text, which leaves only " NOT NULL"
		// or an empty string.
		switch (dataType) {
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
			case Types.VARCHAR:
				sb.append(" VARCHAR2(" + size + ")");
				break;

			case Types.NCHAR:
			case Types.CHAR:
				sb.append(" CHAR(" + size + ")");
				break;

			case Types.BOOLEAN:
			case Types.TINYINT:
			case Types.SMALLINT:
				sb.append(" NUMBER(1)");
				break;

			case Types.BIGINT:
				sb.append(" NUMBER(19)");
				break;

			case Types.INTEGER:
				sb.append(" NUMBER(10)");
				break;

			case Types.FLOAT:
			case Types.DOUBLE:
				sb.append(" FLOAT");
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				sb.append(" DATE");
				break;

		}

		// Each fragment starts with a space so it can follow a column name, e.g. a non-nullable
		// INTEGER gives " NUMBER(10) NOT NULL".
		if (!isNullable) {
			sb.append(" NOT NULL");
		}

		return sb.toString();
	}

	public String clean(String tableName) {
		return tableName.toUpperCase();
	}

	public String clean(String tableName, String colName) {
		return colName.toUpperCase();
	}

	public void modifyDocumentumObjectModel(boolean isDryRun) {
	}

	public IndexDef parseResultSetForIndex( ResultSet rs)
		throws SQLException {
		// UNIQUENESS must equal "UNIQUE" exactly to count as unique. The fourth IndexDef argument
		// is fixed at 1 rather than read from INDEX_TYPE, and the columns string is the LISTAGG
		// list.
		boolean isUnique = (rs.getString("UNIQUENESS").equals("UNIQUE"));

		return new IndexDef(rs.getString("INDEX_NAME"),
		                    rs.getString("TABLE_NAME"), isUnique,
		                    1, rs.getString("columns"));
	}

	public boolean hasVStampEntry() {
		return false;
	}

}
