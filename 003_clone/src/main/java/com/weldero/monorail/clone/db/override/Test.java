/*
 * Prints the prefix public wrapped in double quotes, followed by a dot.
 */
package com.weldero.monorail.clone.db.override;

public class Test {

	public static void main(String[] args) {
		String sourcePrefix = "public";
		String _sourcePrefix = "\"" + sourcePrefix + "\".";
		System.out.println(_sourcePrefix);
	}
	
}
