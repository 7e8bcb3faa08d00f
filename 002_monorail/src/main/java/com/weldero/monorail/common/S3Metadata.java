package com.weldero.monorail.common;

/**
 * One content to validate after migration: where it was (source id and path) and where it went
 * (target id and path), with its format.
 */
public class S3Metadata {

	private String sourcePath;
	private String sourceId;
	private String targetPath;
	private String targetId;
	private String formatId;

	public S3Metadata(String sourcePath, String sourceId, String targetPath, String targetId, String formatId) {
		this.sourcePath = sourcePath;
		this.sourceId = sourceId;
		this.targetPath = targetPath;
		this.targetId = targetId;
		this.formatId = formatId;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getFormatId() {
		return formatId;
	}
}
