/*
 * Prints the cleaned form of two sample schema prefixes, one quoted and one not.
 */
package com.weldero.monorail.clone.db.shim;

public class TestPrefix {

	public static void main(String[] args) {
		String schema1 = "\"sample_schema_name\".";
		String schema2 = "sample_schema_name.";
		System.out.println(cleanPrefix(schema1));
		System.out.println(cleanPrefix(schema2));
	}

	// Strip the trailing dot and any surrounding quotes from a schema prefix
	private static String cleanPrefix(String prefix) {
		if (prefix != null) {
			if (prefix.trim().length() > 0) {
				if (prefix.endsWith("\".")) {
					// A quoted prefix such as "abc". drops its first character and last two,
					// giving abc.
					return prefix.substring(1,prefix.length()-2);
				} else if (prefix.endsWith(".")) {
					return prefix.substring(0,prefix.length()-1);
				}
			}
		}
		return prefix;
	}

}
