/*
 * Turns a password given on the command line into its encrypted or decrypted form and prints it.
 * The constructor parses the arguments, and each setter converts its value at once, so run only
 * prints the stored results. When both flags are given, only the encrypted value is printed.
 */
package com.weldero.monorail.util;

import com.weldero.monorail.api.util.EncryptionUtils;

public class EncryptUtils {

	String encPassword;
	String decPassword;
	
	public EncryptUtils(String[] args)
	{
		parseParameter(args);
	}
	
	/**
	 * Flags take their value from the next argument; unknown arguments are ignored. A flag without
	 * a value prints an error message and exits with status 1, and -h exits at once.
	 */
	public void parseParameter(String[] args)
	{
		try
		{
			for (int ix =0; ix < args.length; ix++)
			{
				if (args[ix].equals("-ep") || args[ix].equals("--encrypt-password")) {
					// The pre-increment takes the next argument as this flag's value, so the loop
					// then skips past it.
					setEncryptPassword(args[++ix]);
				} else if (args[ix].equals("-dp") || args[ix].equals("--decrypt-password")) {
					setDecryptPassword(args[++ix]);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		}
		catch(Exception exe)
		{
			System.err.println("ERROR: Invalid parameters "+exe.getMessage());
			System.exit(1);
		}
	}
	
    public static void main(String[] args)
    {
    	EncryptUtils ing = new EncryptUtils(args);
    	ing.run();
    }

    public void printUsage()
    {
        System.err.println("PasswordEncryptDecrpt Parameters:");
        System.err.println("-ep  (--encrypt-password)             [OPTIONAL] : Password to Encrypt");
        System.err.println("-dp  (--decrypt-password)             [OPTIONAL] : Password to decrypt");
        System.err.println("-h   (--help)                         [OPTIONAL]  : Show this text");
    }
    
    public void run()
    {
    	try
    	{
	    	// Without -ep this branch is taken, and it prints null when -dp was not given either.
	    	if (getEncryptPassword()!=null)
	    	{
	    		System.out.println("Encrypted password is : "+getEncryptPassword());
	    	}
	    	else
	    	{
	    		System.out.println("Decrypted Password is : "+getDecryptPassword());
	    	}
    	}
    	catch(Exception exe)
    	{
    		exe.printStackTrace();
    	}
    }

	/**
	 * The stored field holds the output of EncryptionUtils.encryptPassword, not the plain text, so
	 * getEncryptPassword returns the encrypted form.
	 */
	public void setEncryptPassword(String encPass) {
		encPassword = EncryptionUtils.encryptPassword(true, encPass);
	}
	
	public String getEncryptPassword()
	{
		return encPassword;
	}

	public void setDecryptPassword(String decPass) {
		decPassword = EncryptionUtils.decryptPassword(decPass);
	}
	
	public String getDecryptPassword()
	{
		return decPassword;
	}
}
