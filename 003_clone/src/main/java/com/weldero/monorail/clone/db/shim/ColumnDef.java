/*
 * Holds one column's name, java.sql.Types code, size and nullability, built from a JDBC
 * column-metadata row, from raw values or by copying. isCompatible decides whether a column of
 * another type can be taken by this one, using fixed type families and wider-integer rules.
 * isStringColumn reports whether the type is one of the four character types. Size and nullability
 * play no part in either check.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class ColumnDef {

	private String columnName;
	private int dataType;
	private int columnSize;
	private boolean nullable;
	Logger lgr = Logger.getLogger(getClass());
	
	public static final String COLUMN_NAME="COLUMN_NAME";
	public static final String DATA_TYPE="DATA_TYPE";
	public static final String COLUMN_SIZE="COLUMN_SIZE";
	public static final String NULLABLE="NULLABLE";
	
	/**
	 * Reads the current row of a column-metadata result set. On SQLException the failure is only
	 * logged, and fields not yet read keep Java defaults (null, 0, false).
	 */
	public ColumnDef(ResultSet rs) {
		try {
			columnName = rs.getString(COLUMN_NAME);
			dataType = rs.getInt(DATA_TYPE);
			columnSize = rs.getInt(COLUMN_SIZE);
			// Only 0 (no nulls) gives false; any other code, including unknown, counts as
			// nullable.
			nullable = (rs.getInt(NULLABLE) != 0);
		} catch (SQLException sqle) {
			lgr.error("Unable to read column definition", sqle);
		}
	}
	
	public ColumnDef(String columnName, int dataType, int columnSize, boolean nullable) {
		this.columnName = columnName;
		this.dataType = dataType;
		this.columnSize = columnSize;
		this.nullable = nullable;
	}

	/**
	 * Used for types which have implicit sizes
	 */
	public ColumnDef(String columnName, int dataType, boolean nullable) {
		this.columnName = columnName;
		this.dataType = dataType;
		// -1 marks a type whose size is implied by the type itself.
		this.columnSize = -1;
		this.nullable = nullable;
	}

	/**
	 * Copy constructor
	 */
	public ColumnDef(ColumnDef cd) {
		this.columnName = cd.getColumnName();
		this.dataType = cd.getDataType();
		this.columnSize = cd.getColumnSize();
		this.nullable = cd.isNullable();
	}
	
	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}
	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	/**
	 * @return the columnSize
	 */
	public int getColumnSize() {
		return columnSize;
	}
	/**
	 * @param columnSize the columnSize to set
	 */
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}
	/**
	 * @return the nullable
	 */
	public boolean isNullable() {
		return nullable;
	}
	/**
	 * @param nullable the nullable to set
	 */
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	
	/**
	 * Only data type codes are compared, and the check is one-way. This BIGINT accepts another
	 * INTEGER (true), but this INTEGER rejects another BIGINT (false).
	 */
	public boolean isCompatible(ColumnDef cd) {
		boolean ok = false;
		
		/**
		 * BIGINT compatible with BIGINT, INT or BOOLEAN
		 */
		if (dataType == Types.BIGINT) {
			return cd.getDataType() == Types.BIGINT || cd.getDataType() == Types.INTEGER || cd.getDataType() == Types.BOOLEAN;		
		} else if (dataType == Types.INTEGER) {
			/**
			 * INT compatible with INT or BOOLEAN
			 */
			return cd.getDataType() == Types.INTEGER || cd.getDataType() == Types.BOOLEAN;		
		} else if (dataType == Types.BOOLEAN) {
			return cd.getDataType() == Types.BOOLEAN;
		} else if (getDataType() == Types.DATE || getDataType() == Types.TIME || getDataType() == Types.TIMESTAMP) {
			return cd.getDataType() == Types.DATE || cd.getDataType() == Types.TIME || cd.getDataType() == Types.TIMESTAMP;
		} else if (getDataType() == Types.NCHAR || getDataType() == Types.NVARCHAR || getDataType() == Types.VARCHAR || getDataType() == Types.CHAR) {
			return cd.getDataType() == Types.NCHAR || cd.getDataType() == Types.NVARCHAR || cd.getDataType() == Types.VARCHAR || cd.getDataType() == Types.CHAR;
		} else if (getDataType() == Types.DOUBLE || getDataType() == Types.FLOAT || getDataType() == Types.REAL) {
			return cd.getDataType() == Types.DOUBLE || cd.getDataType() == Types.FLOAT || cd.getDataType() == Types.REAL;			
		} else if (getDataType() == Types.TINYINT || getDataType() == Types.SMALLINT) {
			return cd.getDataType() == Types.TINYINT || cd.getDataType() == Types.SMALLINT;
		} else {
			// Any type not listed is compatible only with the same type.
			lgr.info("No compatibility check for: " + getDataType());
			// For example, two DECIMAL columns are compatible, while DECIMAL and NUMERIC are not.
			ok = cd.getDataType() == getDataType();
		}
		return ok;
	}
	
	/**
	 * Uses the same four codes as the character family in isCompatible.
	 */
	public boolean isStringColumn() {
		return getDataType() == Types.NCHAR || getDataType() == Types.NVARCHAR || getDataType() == Types.VARCHAR || getDataType() == Types.CHAR;
	}
	

}
