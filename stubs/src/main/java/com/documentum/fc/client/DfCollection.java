/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

/** The rows of one query; a statement without rows gives an empty collection. */
class DfCollection implements IDfCollection {

	private final Statement stmt;
	private final ResultSet rs;

	DfCollection(Statement stmt, ResultSet rs) {
		this.stmt = stmt;
		this.rs = rs;
	}

	static int dataType(int sqlType) {
		switch (sqlType) {
		case Types.BIT: case Types.BOOLEAN:
			return IDfAttr.DM_BOOLEAN;
		case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.TINYINT:
			return IDfAttr.DM_INTEGER;
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.NUMERIC: case Types.DECIMAL:
			return IDfAttr.DM_DOUBLE;
		case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return IDfAttr.DM_TIME;
		default:
			return IDfAttr.DM_STRING;
		}
	}

	public boolean next() throws DfException {
		try {
			return rs != null && rs.next();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public String getString(String attrName) throws DfException {
		try {
			String value = rs.getString(attrName);
			return value == null ? "" : value;
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public int getInt(String attrName) throws DfException {
		try {
			return rs.getInt(attrName);
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	/**
	 * This gives a java.util.Date, or null for an SQL NULL, whereas DFC's getTime gives an
	 * IDfTime.
	 */
	public Date getTime(String attrName) throws DfException {
		try {
			return rs.getTimestamp(attrName);
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public int getAttrCount() throws DfException {
		try {
			return rs == null ? 0 : rs.getMetaData().getColumnCount();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public IDfAttr getAttr(int index) throws DfException {
		try {
			ResultSetMetaData md = rs.getMetaData();
			// Every column is reported as single-valued, because the last argument is always false
			// here, while a DFC query collection can report repeating attributes.
			return new DfAttr(md.getColumnLabel(index + 1).toLowerCase(), dataType(md.getColumnType(index + 1)),
					md.getPrecision(index + 1), false);
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	public void close() throws DfException {
		try {
			stmt.close();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}
}
