package com.weldero.monorail.commons;

public enum Clevel
{
	/**
	 * get(int) selects by ordinal, so reordering or inserting constants changes which number
	 * selects each level.
	 */
	TRACE, DEBUG, INFO, WARN, ERROR;

	/**
	 * Returns a <code>Clevel</code> instance corresponding to the value passed
	 * in argument.
	 * 
	 * @param level an <code>int</code>
	 * @throws IllegalArgumentException if the invoked <code>Clevel</code>
	 * represents an invalid severity level.
	 * @return a <code>Clevel</code> value
	 */
	public static Clevel get(int level) throws IllegalArgumentException
	{
		for (Clevel l : Clevel.values())
		{
			if (level == l.ordinal())
			{
				return l;
			}
		}
		throw new IllegalArgumentException("invalid level to get Clevel from: " + level + ". Expected 0 (TRACE), 1 (DEBUG), 2 (INFO), 3 (WARN) or 4 (ERROR)");
	}
}
