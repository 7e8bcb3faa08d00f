package com.weldero.monorail.api.compare;

import com.weldero.monorail.api.Document;

/**
 * Implementations of this class process the results of running a comparison.  The disparity between
 * the two systems can be processed as a whole and results summarized, or individual
 * differences can be processed individually and written to a report.
 */
public abstract class AbstractComparisonProcessor {
	/**
	 * Per the method names, init runs before the per-pair processComparisonResult calls and deInit
	 * runs after them. The three counts are read back for a summary.
	 */
	public abstract void init();
	public abstract void processComparisonResult(CompareResult cr, Document leftDoc, Document rightDoc);
	public abstract void deInit();
	public abstract int getProcessedCount();
	public abstract int getIssueCount();
	public abstract int getAffectedObjectsCount();
}
