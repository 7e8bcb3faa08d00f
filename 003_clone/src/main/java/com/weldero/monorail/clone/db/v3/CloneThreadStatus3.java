/*
 * Tracks progress of one migration thread: table in work, current and maximum row, error and
 * duplicate counts, and a pause flag. A null table means idle and -1 in a row field means not yet
 * known; the updateStatus overloads and setStatusIdle set these together, and toString renders
 * them as one line.
 */
package com.weldero.monorail.clone.db.v3;

/**
 * CloneThreadStatus
 * 
 * Status for a specific engine's migration thread.
 */
public class CloneThreadStatus3 {

    // Current table being migrated
    String currentTable;
    // Current row being migrated
    long currentRow;
    // Current maximum row to process
    long maxRow;
    // Error count
    long errorCount;
    //Duplicate count
    long duplicateCount;
    // Paused flag
    boolean paused = false;
    
    /* Constructor */
    public CloneThreadStatus3 () {			
	// Starts idle: no table, both rows -1, zero errors.
	setStatusIdle();
    }
    
    public String getCurrentTable() {
        return currentTable;
    }
    public void setCurrentTable(String currentTable) {
        this.currentTable = currentTable;
    }
    public long getCurrentRow() {
        return currentRow;
    }
    public void setCurrentRow(long currentRow) {
        this.currentRow = currentRow;
    }
    public long getMaxRow() {
        return maxRow;
    }
    public void setMaxRow(long maxRow) {
        this.maxRow = maxRow;
    }
    public long getErrorCount() {
        return errorCount;
    }
    public void setErrorCount ( long errorCount ) {
        this.errorCount = errorCount;
    }
    public void incrementErrorCount () {
        errorCount++;
    }   
 
    public long getDuplicateCount() {
        return duplicateCount;
    }
    public void setDuplicateCount ( long duplicateCount ) {
        this.duplicateCount = duplicateCount;
    }
    public void incrementDuplicateCount () {
        duplicateCount++;
    }   
    
    /**
     * Replaces table, rows and error count together but leaves duplicateCount and paused
     * unchanged.
     */
    public void updateStatus ( String tableName, long MaxRow, long currentRow, long errorCount ) {
	setCurrentTable(tableName);
	setCurrentRow(currentRow);
	setMaxRow(MaxRow);
	setErrorCount(errorCount);
    }
    
    public void updateStatus ( String tableName, long maxRow ) {
	// Current row -1 marks the start as pending, and the error count goes back to 0.
	updateStatus ( tableName, maxRow, -1, 0 );
    }
    
    public void updateStatus ( String tableName ) {
	updateStatus ( tableName, -1, -1, 0 );
    }
    
    public boolean isIdle () {
	return getCurrentTable() == null;
    }
    
    /**
     * duplicateCount and paused are not reset, so they carry over to the next table unless set
     * explicitly.
     */
    public void setStatusIdle () {
	setCurrentTable(null);
	setCurrentRow(-1);
	setMaxRow(-1);
	setErrorCount(0);
    }
    
    public boolean isPaused () {
	return paused;
    }
    
    public void setPaused(boolean paused) {
	this.paused = paused;
    }
    
    /**
     * Example: paused and idle gives "<PAUSED> <IDLE>"; table T with maxRow 100 and currentRow -1
     * gives "Table: T, Source Row Count: 100, Current Row: <START PENDING>, Duplicates: 0".
     */
    @Override
    public String toString () {
	StringBuffer sb = new StringBuffer();
	if ( isPaused() ) sb.append("<PAUSED> ");
	if ( isIdle() ) {
	    sb.append("<IDLE>");
	}
	else {
	    sb.append("Table: " + getCurrentTable());
	    if ( getMaxRow() == -1 ) sb.append(", Source Row Count: TO BE DETERMINED");
	    else {
		sb.append(", Source Row Count: " + getMaxRow());
		if ( getCurrentRow() == -1 ) sb.append(", Current Row: <START PENDING>");
		else sb.append(", Current Row: " + getCurrentRow() + ", Error Count: " + getErrorCount());
	    }
	    sb.append(", Duplicates: " + duplicateCount);
	}
	return sb.toString();
    }
}
