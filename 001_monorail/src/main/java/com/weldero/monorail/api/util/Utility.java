/*
 * Static helpers that strip everything up to the last backslash in a name, shorten a string from
 * the front, and turn a classpath resource into a filesystem path string.
 */
package com.weldero.monorail.api.util;

import java.net.URL;
import java.nio.file.Paths;

public class Utility
{
	public static String getDomainlessName(String name)
	{
		int ix = name.lastIndexOf("\\");
		if (ix == -1)
		{
			return name;
		}
		else
		{
			return name.substring(ix + 1);
		}
	}

	/**
	 * Truncate the start of a string if its length is greater than max.
	 */
	public static String truncateIfTooLong(String str, int max)
	{
		int len = str.length();
		if (len <= max)
		{
			return str;
		}
		else
		{
			// With max 10 and a 15-character string, substring(8) keeps the last 7 characters, and
			// "..." brings the result to exactly 10.
			return "..." + str.substring(len - max + 3);
		}
	}

	public static String findFileInClasspath(String fileName)
	{
		String propFile = null;
		try
		{
			URL url = PropertyUtility.class.getClassLoader().getResource(fileName);
			if (url != null)
			{
				propFile = Paths.get(url.toURI()).toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return propFile;
	}
}
