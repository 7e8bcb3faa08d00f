package com.weldero.monorail.commons;

public enum SourceType
{
	/**
	 * get(int) selects by ordinal, so this order defines the accepted numbers, from 0 for CSV to 4
	 * for XL.
	 */
	CSV, XML, DB, DIR, XL;

	/**
	 * Returns a <code>SourceType</code> instance corresponding to the value
	 * passed in argument.
	 * 
	 * @param sourceType an <code>int</code>
	 * @throws IllegalArgumentException if the invoked <code>SourceType</code>
	 *             represents an invalid SourceType.
	 * @return a <code>SourceType</code> value
	 */
	public static SourceType get(int sourceType) throws IllegalArgumentException
	{
		for (SourceType s : SourceType.values())
		{
			if (sourceType == s.ordinal())
			{
				return s;
			}
		}
		throw new IllegalArgumentException("invalid source type to get Source from: " + sourceType + ". Expected 0 (CSV), 1 (XML), 2 (DB) OR 3 (DIR) OR 4 (XL)");
	}
}
