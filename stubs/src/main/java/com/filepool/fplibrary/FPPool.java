/*
 * Stand-in for the Centera SDK (com.filepool.fplibrary), which is proprietary and not served.
 * Only the members that monorail calls: a pool address names a folder, a clip is a folder
 * <pool>/<clip id> and its tags are the files in it, in name order; a tag's blob is its file.
 */
package com.filepool.fplibrary;

import java.io.File;

public class FPPool {

	final File folder;

	public static void setGlobalOption(String name, int value) {
	}

	public FPPool(String address) throws FPLibraryException {
		folder = new File(address);
		if (!folder.isDirectory())
			throw new FPLibraryException("Pool not reachable: " + address);
	}

	public void Close() throws FPLibraryException {
	}
}
