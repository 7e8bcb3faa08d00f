/*
 * Stand-in for the Centera SDK (com.filepool.fplibrary), which is proprietary and not served.
 * Only the members that monorail calls: a pool address names a folder, a clip is a folder
 * <pool>/<clip id> and its tags are the files in it, in name order; a tag's blob is its file.
 */
package com.filepool.fplibrary;

public class FPLibraryException extends Exception {

	public FPLibraryException(String message) {
		super(message);
	}
}
