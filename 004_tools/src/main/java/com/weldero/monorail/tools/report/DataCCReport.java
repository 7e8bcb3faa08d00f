/*
 * Holds the settings and results of a data consistency check: full scan or sampling, the sample
 * size, one error entry per type and a status flag.
 */
package com.weldero.monorail.tools.report;

import java.util.List;

public class DataCCReport {
	
	/**
	 * When false, CompareTypeExecutor samples up to randomChkCount documents per type, capped by
	 * the type's document count.
	 */
	private boolean fullCheck = true;
	private int randomChkCount = 100;
	/**
	 * Null until set; ConsistencyChecker checks for null before logging.
	 */
	private List<DocTypeError> errTypes;
	private boolean checkStatus=true;

	
	/**
	 * Non-static inner class, so it is created through a report instance.
	 */
	public class DocTypeError {
		private String typeName;
		private long errorCount;
		/**
		 * One string of messages, each followed by a blank line.
		 */
		private String errList;
		
		public String getTypeName() {
			return typeName;
		}
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		public long getErrorCount() {
			return errorCount;
		}
		public void setErrorCount(long errorCount) {
			this.errorCount = errorCount;
		}
		public String getErrList() {
			return errList;
		}
		public void setErrList(String errList) {
			this.errList = errList;
		}
	}

	public boolean getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(boolean checkStatus) {
		this.checkStatus = checkStatus;
	}

	public boolean isFullCheck() {
		return fullCheck;
	}


	public void setFullCheck(boolean fullCheck) {
		this.fullCheck = fullCheck;
	}


	public int getRandomChkCount() {
		return randomChkCount;
	}


	public void setRandomChkCount(int randomChkCount) {
		this.randomChkCount = randomChkCount;
	}


	public List<DocTypeError> getErrTypes() {
		return errTypes;
	}

	public void setErrTypes(List<DocTypeError> errTypes) {
		this.errTypes = errTypes;
	}
	


}
