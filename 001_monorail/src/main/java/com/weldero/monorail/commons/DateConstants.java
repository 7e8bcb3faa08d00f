/*
 * Date patterns and the sentinel date strings that two database groups use for an empty date.
 * valueIsNull checks a formatted value against these sentinels.
 */
package com.weldero.monorail.commons;

public class DateConstants
{
	/**
	 * This pattern uses database tokens (HH24, mi), not SimpleDateFormat letters;
	 * EMA_SIMPLE_DATE_FORMAT is the matching SimpleDateFormat pattern.
	 */
	public static final String ORACLE_DATE_FORMAT = "yyyy/MM/dd HH24:mi:ss";
	public static final int SQL_DATE_FORMAT_CODE = 120;
	public static final String EMA_SIMPLE_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	public static final String ORACLE_NULL_DATE = "0001/01/01 00:00:00";
	public static final String ORACLE_NULL_DATE2 = "1901/01/01 00:00:00";
	public static final String ORACLE_NULL_DATE3 = "1970/01/01 00:00:00";

	public static final String SQL_NULL_DATE = "1753/01/01 00:00:00";

	public static final String[] oracleNullDates = { ORACLE_NULL_DATE, ORACLE_NULL_DATE2, ORACLE_NULL_DATE3 };
	public static final String[] sqlNullDates = { SQL_NULL_DATE };

	/**
	 * A null value returns false. Matching is exact string equality, so "1970/01/01 00:00:01" or a
	 * sentinel in another format is not treated as empty.
	 */
	public static boolean valueIsNull(String value)
	{
		if (value == null)
		{
			return false;
		}
		for (String oraNull : oracleNullDates)
		{
			if (value.equals(oraNull))
			{
				return true;
			}
		}
		for (String sqlNull : sqlNullDates)
		{
			if (value.equals(sqlNull))
			{
				return true;
			}
		}
		return false;
	}
}
