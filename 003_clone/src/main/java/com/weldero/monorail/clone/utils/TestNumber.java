/*
 * Prints whether NumberUtils.isNumber accepts a whitespace-only string once it is trimmed.
 */
package com.weldero.monorail.clone.utils;

import org.apache.commons.lang.math.NumberUtils;

public class TestNumber {

	public static void main ( String args[] ) {
		
		String number = "  ";				
		System.out.println ( "Is this String :" + number + " a Number: " + NumberUtils.isNumber(number.trim()) );
	}	
}
