/*
 * Stand-in for the Centera SDK (com.filepool.fplibrary), which is proprietary and not served.
 * Only the members that monorail calls: a pool address names a folder, a clip is a folder
 * <pool>/<clip id> and its tags are the files in it, in name order; a tag's blob is its file.
 */
package com.filepool.fplibrary;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public class FPTag {

	private final File[] tags;
	private final int index;

	FPTag(File[] tags, int index) {
		this.tags = tags;
		this.index = index;
	}

	public FPTag getFirstChild() {
		return index < 0 && tags.length > 0 ? new FPTag(tags, 0) : null;
	}

	public FPTag getSibling() {
		return index >= 0 && index + 1 < tags.length ? new FPTag(tags, index + 1) : null;
	}

	public void BlobRead(OutputStream out) throws FPLibraryException {
		try {
			Files.copy(tags[index].toPath(), out);
		} catch (Exception e) {
			throw new FPLibraryException("Blob read failed: " + e.getMessage());
		}
	}

	private boolean closed;

	/** Like the SDK, a handle closed twice is an error. */
	public void Close() throws FPLibraryException {
		if (closed)
			throw new FPLibraryException("Handle already closed");
		closed = true;
	}
}
