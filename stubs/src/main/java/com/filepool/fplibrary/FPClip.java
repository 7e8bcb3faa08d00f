/*
 * Stand-in for the Centera SDK (com.filepool.fplibrary), which is proprietary and not served.
 * Only the members that monorail calls: a pool address names a folder, a clip is a folder
 * <pool>/<clip id> and its tags are the files in it, in name order; a tag's blob is its file.
 */
package com.filepool.fplibrary;

import java.io.File;
import java.util.Arrays;

public class FPClip {

	private final File[] tags;

	public FPClip(FPPool pool, String clipId, int openMode) throws FPLibraryException {
		File folder = new File(pool.folder, clipId);
		File[] files = folder.listFiles(File::isFile);
		if (files == null)
			throw new FPLibraryException("Clip not found: " + clipId);
		Arrays.sort(files);
		tags = files;
	}

	/** The top tag holds the clip's files as its children. */
	public FPTag getTopTag() {
		return new FPTag(tags, -1);
	}

	private boolean closed;

	/** Like the SDK, a handle closed twice is an error. */
	public void Close() throws FPLibraryException {
		if (closed)
			throw new FPLibraryException("Handle already closed");
		closed = true;
	}
}
