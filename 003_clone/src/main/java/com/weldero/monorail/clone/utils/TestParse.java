/*
 * Parses eight-digit decimal strings as float and double and prints the results, showing where
 * float loses exactness.
 */
package com.weldero.monorail.clone.utils;

public class TestParse {

	public static void main ( String args[] ) {
		String str1 = "11188071";
		String str2 = "20480829";
		String str3 = "18401987";
		String str4 = "18407748";

		String str5 = "18467803";
		String str6 = "14757795";
		String str7 = "16000005";

		// 16000005 is below 2^24 = 16777216, so the float from parseFloat and the int widened to
		// float both hold it exactly, and "Values Match" is printed.
		float fl1 = Float.parseFloat(str7) ;
		float fl2 = Integer.parseInt(str7) ;

		// Prints in E notation, 1.6000005E7, since the value is at least 10^7.
		System.out.println (fl2 );

		if (fl1 == fl2 ){
			System.out.println ( "Values Match");
		} else {
			System.out.println ( "Dont match");

		}

		System.out.println ("Float Value: " + Float.parseFloat(str1));
		// 20480829 is above 2^24 and odd, and floats there step by 2, so it cannot be stored
		// exactly; the doubles below hold every one of these values exactly.
		System.out.println ("Float Value: " + Float.parseFloat(str2));
		System.out.println ("Float Value: " + Float.parseFloat(str3));
		System.out.println ("Float Value: " + Float.parseFloat(str4));
		System.out.println ("Float Value: " + Float.parseFloat(str5));
		System.out.println ("Float Value: " + Float.parseFloat(str6));
		System.out.println ("Float Value: " + Float.parseFloat(str7));
		System.out.println ();
		System.out.println ();
		System.out.println ("Double Value: " + Double.parseDouble(str1));
		System.out.println ("Double Value: " + Double.parseDouble(str2));
		System.out.println ("Double Value: " + Double.parseDouble(str3));
		System.out.println ("Double Value: " + Double.parseDouble(str4));
		System.out.println ("Double Value: " + Double.parseDouble(str5));
		System.out.println ("Double Value: " + Double.parseDouble(str6));
		System.out.println ("Double Value: " + Double.parseDouble(str7));
		System.out.println ();
	}
}
