/*
 * Reads a password from the console without echo. It returns null when no console is attached or
 * reading fails, since both raise an exception that is caught.
 */
package com.weldero.monorail.api.util;

import java.io.Console;

public class PasswordUtil {

	public static String getPassword(String prompt){
		try
		{
			Console cons = System.console();
			return new String(cons.readPassword(prompt));
		}
		catch(Exception exc)
		{
			return null;
		}
	}
	
	public static void main(String[] args) {
		String pwd = getPassword("Enter repository password: ");
		System.out.println("pwd="+pwd);
	}

}
