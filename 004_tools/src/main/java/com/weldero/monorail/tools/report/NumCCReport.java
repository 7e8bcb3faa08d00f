/*
 * Collects the results of a count check: two lists of per-type name and count pairs, a list of
 * component and error message pairs, and a pass flag. The nested types are inner classes, so each
 * DocType or ErrorInfo must be created from an existing report, as report.new DocType().
 */
package com.weldero.monorail.tools.report;

import java.util.List;

public class NumCCReport {
	/**
	 * Both type lists and the error list start null until set.
	 */
	private List<DocType> sTypes;
	private List<DocType> tTypes;
	private List<ErrorInfo> errorList;
	/**
	 * Starts true and stays so until a caller sets it false; nothing here links it to the error
	 * list.
	 */
	private boolean checkStatus = true;

	public class DocType {
		private String typeName;
		private long typeCount;

		public String getTypeName() {
			return typeName;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}

		public long getTypeCount() {
			return typeCount;
		}

		public void setTypeCount(long typeCount) {
			this.typeCount = typeCount;
		}
	}
	
	public class ErrorInfo{
		private String component;
		private String error;
		public ErrorInfo(String component, String error){
			this.component = component;
			this.error = error;
		}
		public String getComponent() {
			return component;
		}
		public void setComponent(String component) {
			this.component = component;
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
		
	}

	public List<DocType> getsTypes() {
		return sTypes;
	}

	public void setsTypes(List<DocType> sTypes) {
		this.sTypes = sTypes;
	}

	public List<DocType> gettTypes() {
		return tTypes;
	}

	public void settTypes(List<DocType> tTypes) {
		this.tTypes = tTypes;
	}

	public boolean getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}

	public List<ErrorInfo> getErrorList() {
		return errorList;
	}

	public void setErrorList(List<ErrorInfo> errorList) {
		this.errorList = errorList;
	}
}
