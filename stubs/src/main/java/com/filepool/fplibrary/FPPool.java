/*
 * Stand-in for the Centera SDK (com.filepool.fplibrary), which is proprietary and not served.
 * Only the members that monorail calls: a pool address names a folder, a clip is a folder
 * <pool>/<clip id> and its tags are the files in it, in name order; a tag's blob is its file.
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FPPool {

	final File folder;

	public static void setGlobalOption(String name, int value) {
	}

	/**
	 * Like the SDK, whose pool calls need its native FPLibrary loaded first (System.loadLibrary): on
	 * Linux, the library must be mapped into this process.
	 */
	public FPPool(String address) throws FPLibraryException {
		try {
			if (new File("/proc/self/maps").exists()
					&& !new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libFPLibrary.so"))
				throw new UnsatisfiedLinkError("FPLibrary is not loaded");
		} catch (IOException e) {
			throw new FPLibraryException(e.getMessage());
		}
		folder = new File(address);
		if (!folder.isDirectory())
			throw new FPLibraryException("Pool not reachable: " + address);
	}

	public void Close() throws FPLibraryException {
	}
}
