/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.tools;

import com.documentum.fc.common.DfException;

/** The server's key is not known here, so a registry password cannot be decrypted. */
public class RegistryPasswordUtils {

	public static String decrypt(String password) throws DfException {
		throw new DfException("Registry passwords cannot be decrypted by the stand-in client");
	}
}
