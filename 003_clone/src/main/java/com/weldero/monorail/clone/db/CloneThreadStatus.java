package com.weldero.monorail.clone.db;

/**
 * Progress of one clone thread. A null table means idle, and -1 for a row count means not yet
 * known.
 */
public class CloneThreadStatus {
	String currentTable;
	long currentRow,maxRow;
	long errorCount,duplicateCount;
	boolean paused=false;
	
	public CloneThreadStatus() {
		setStatusIdle();
	}
	
	/**
	 * @return the currentTable
	 */
	public String getCurrentTable() {
		return currentTable;
	}
	/**
	 * @param currentTable the currentTable to set
	 */
	public void setCurrentTable(String currentTable) {
		this.currentTable = currentTable;
	}
	/**
	 * @return the currentRow
	 */
	public long getCurrentRow() {
		return currentRow;
	}
	/**
	 * @param currentRow the currentRow to set
	 */
	public void setCurrentRow(long currentRow) {
		this.currentRow = currentRow;
	}
	/**
	 * @return the maxRow
	 */
	public long getMaxRow() {
		return maxRow;
	}
	/**
	 * @param maxRow the maxRow to set
	 */
	public void setMaxRow(long maxRow) {
		this.maxRow = maxRow;
	}
	/**
	 * @return the errorCount
	 */
	public long getErrorCount() {
		return errorCount;
	}

	/**
	 * @param errorCount the errorCount to set
	 */
	public void setErrorCount(long errorCount) {
		this.errorCount = errorCount;
	}
	/**
	 * Increment Error Count
	 */
	public void incrementErrorCount() {
		errorCount++;
	}
	/**
	 * @return the duplicateCount
	 */
	public long getDuplicateCount() {
		return duplicateCount;
	}
	/**
	 * @param duplicateCount the duplicateCount to set
	 */
	public void setDuplicateCount(long duplicateCount) {
		this.duplicateCount = duplicateCount;
	}
	/**
	 * Increment Duplicate Count
	 */
	public void incrementDuplicateCount() {
		duplicateCount++;
	}
	/**
	 * Update Status for table
	 * @param tableName
	 * @param maxRow
	 * @param currentRow
	 * @param errorCount
	 */
	public void updateStatus(String tableName,long maxRow,long currentRow,long errorCount) {
		setCurrentTable(tableName);
		setCurrentRow(currentRow);
		setMaxRow(maxRow);
		setErrorCount(errorCount);
	}
	
	/**
	 * Update Status for table with defaults 
	 * @param tableName
	 * @param maxRow
	 */
	public void updateStatus(String tableName,long maxRow) {
		// The source count is known but copying has not started, so the current row is -1.
		updateStatus(tableName,maxRow,-1,0);
	}
	
	/**
	 * Update Status for table with defaults 
	 * @param tableName
	 */
	public void updateStatus(String tableName) {
		updateStatus(tableName,-1,-1,0);
	}
	
	/**
	 * @return True if idle
	 */
	public boolean isIdle() {
		// Idle depends only on the table name. The counters play no part.
		return(getCurrentTable()==null);
	}

	/**
	 * Reset status to idle
	 */
	public void setStatusIdle() {
		// Duplicate count and paused flag are left as they are. Duplicates therefore carry over to
		// the next table until setDuplicateCount resets them.
		setCurrentTable(null);
		setCurrentRow(-1);
		setMaxRow(-1);
		setErrorCount(0);
	}
	
	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @param paused the paused to set
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Return status strings
	 */
    public String toString() {
    	// With table T, maxRow 1000, currentRow 250, 3 errors and 0 duplicates the result is
    	// "Table: T, Source Row Count: 1000, Current Row: 250, Error Count: 3, Duplicates: 0".
    	// "<PAUSED> " goes in front when paused.
    	StringBuffer sb=new StringBuffer();
    	if (isPaused())
    		sb.append("<PAUSED> ");
    	if (isIdle())
			sb.append("<IDLE>");
		else {
    		sb.append("Table: "+getCurrentTable());
    		if (getMaxRow()==-1)
    			sb.append(", Source Row Count: TO BE DETERMINED");
    		else {
    			sb.append(", Source Row Count: "+getMaxRow());
    			// The error count is shown only once both row values are known.
    			if (getCurrentRow()==-1)
    				sb.append(", Current Row: <START PENDING>");
    			else
    				sb.append(", Current Row: "+getCurrentRow()+", Error Count: "+getErrorCount());
    		}
    		sb.append(", Duplicates: "+duplicateCount);
    	}
    	return sb.toString();
    }

}
