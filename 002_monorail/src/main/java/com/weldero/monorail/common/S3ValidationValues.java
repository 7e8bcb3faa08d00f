/*
 * Holder pairing a path with a source hash. Only setPath returns this, so it is the one setter
 * that can be chained.
 */
package com.weldero.monorail.common;

public class S3ValidationValues {

	private String path;
	private String sourceHash;
	
	public S3ValidationValues() {
		
	}

	public S3ValidationValues(String path, String sourceHash) {
		this.path = path;
		this.sourceHash = sourceHash;
	}

	public String getPath() {
		return path;
	}

	public S3ValidationValues setPath(String path) {
		this.path = path;
		return this;
	}

	public String getSourceHash() {
		return sourceHash;
	}

	public void setSourceHash(String sourceHash) {
		this.sourceHash = sourceHash;
	}

}
