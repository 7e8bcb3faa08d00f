/*
 * Checked exception that DataFileReader.readRow throws on read failures and field-count
 * mismatches.
 */
package com.weldero.monorail.reader;

public class DataFileReaderException extends Exception {
	private static final long serialVersionUID = -6519737951987845047L;

	public DataFileReaderException(String msg) {
		super(msg);
	}
}
