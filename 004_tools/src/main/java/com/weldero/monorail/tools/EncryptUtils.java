/*
 * A command-line tool that encrypts or decrypts one password through EncryptionUtils and prints
 * the result. The conversion happens while parsing, because each setter converts its argument at
 * once. run only prints the stored value and prefers the encrypted one when both flags are given.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.EncryptionUtils;

public class EncryptUtils {

	String encPassword;
	String decPassword;
	
	public EncryptUtils(String[] args) {
        parseParameter(args);
    }
	
	/**
	 * Unrecognised flags are skipped silently. A flag given last with no value, or an exception
	 * from EncryptionUtils during conversion, reaches the catch and exits with status 1.
	 */
	public void parseParameter(String[] args) {
		try {
            for (int ix = 0; ix < args.length; ix++) {
	            if (args[ix].equals("-ep") || args[ix].equals("--encrypt-password"))
	            	setEncryptPassword(args[++ix]);
	            else if (args[ix].equals("-dp") || args[ix].equals("--decrypt-password"))
	            	setDecryptPassword(args[++ix]);
	            else if (args[ix].equals("-h") || args[ix].equals("--help")) {
	            	printUsage();
	            	System.exit(0);
	            }
	        }
        } catch (Exception exe) {
        	System.err.println("ERROR: Invalid parameters " + exe.getMessage());
        	System.exit(1);
        }
    }

	public static void main(String[] args) {
		EncryptUtils utils = new EncryptUtils(args);
		utils.run();
    }
	
	public void printUsage() {
        System.err.println("PasswordEncryptDecrpt Parameters:");
        System.err.println("-ep  (--encrypt-password)             [OPTIONAL] : Password to Encrypt");
        System.err.println("-dp  (--decrypt-password)             [OPTIONAL] : Password to decrypt");
        System.err.println("-h   (--help)                         [OPTIONAL]  : Show this text");
    }
	
	public void run() {
		try {
			// With neither flag given, the decrypted field is still null and the message ends in
			// "null".
			if(getEncryptPassword() != null)
				System.out.println("Encrypted password is : " + getEncryptPassword());
			else
				System.out.println("Decrypted Password is : " + getDecryptPassword());
		} catch(Exception exe) {
			exe.printStackTrace();
		}
	}
	
	public void setEncryptPassword(String encPass) {
		// Keeps only the converted result; the plain input is not stored.
		encPassword = EncryptionUtils.encryptPassword(true, encPass);
	}
	
	public String getEncryptPassword() {
		return encPassword;
	}
	
	public void setDecryptPassword(String decPass) {
		decPassword = EncryptionUtils.decryptPassword(decPass);
	}
	
	public String getDecryptPassword() {
		return decPassword;
	}
}
