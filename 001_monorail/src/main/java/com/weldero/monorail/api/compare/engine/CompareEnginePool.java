/*
 * Hands out CompareEngine instances, creating new ones on demand and reusing released ones. Every
 * created engine stays in _sessionList for the pool's lifetime, while _freeList holds only idle
 * ones. getEngine, releaseEngine and newEngine synchronize on the pool. shutdownEnginePool comes
 * last: it shuts every engine down and returns a report of each engine's processor counters.
 */
package com.weldero.monorail.api.compare.engine;

import com.weldero.monorail.api.compare.AbstractComparisonProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareEnginePool {
	private int createdCount = 0;

	private CompareEngineParameters _params;
	private List<CompareEngine> _freeList;
	private List<CompareEngine> _sessionList;
	Logger lgr = LogManager.getLogger(getClass().getName());

	public void init(CompareEngineParameters params) {
		_params = params;
		_freeList = new ArrayList<CompareEngine>();
		_sessionList = new ArrayList<CompareEngine>();		
	}

	public CompareEnginePool(CompareEngineParameters params) {
		init(params);
	}
	
	/**
	 * Pre-creates initialCount engines and parks them on the free list; a failed creation is
	 * logged and skipped.
	 */
	public CompareEnginePool(CompareEngineParameters params, int initialCount) {
		init(params);
		for (int k = 0; k < initialCount; k++) {
			try {
				releaseEngine(newEngine());
			}
			catch(Exception e) {
				lgr.info(e.getMessage(),e);
			}
		}
	}

	private synchronized CompareEngine newEngine() throws Exception {
		// createdCount is incremented before use, so engines are numbered from 1.
		lgr.info("Creating new engine (" + ++createdCount + ")");
		_params.setEngineID(createdCount);		
		CompareEngine newEngine = new CompareEngine(_params);
		_sessionList.add(newEngine);
		return newEngine;
	}

	public synchronized CompareEngine getEngine() throws Exception {
		if (_freeList.isEmpty())
			return newEngine();
		lgr.debug("Allocating engine from free list");
		// Engines are reused in the order they were released.
		return _freeList.remove(0);
	}

	public synchronized void releaseEngine(CompareEngine freeEngine) {
		lgr.debug("Releasing engine");
		_freeList.add(freeEngine);
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<CompareEngine> getAllEngines() {
		return _sessionList;
	}
	
	public String shutdownEnginePool() {
		int processedCount=0, issueCount=0, affectedObjectsCount=0;
		
		StringBuffer sb = new StringBuffer();
		if(_params.getCRPClassName()!=null) {		
			sb.append("\n Engine        Checked    Issues     Affected\n");
			sb.append("------------- ---------- ---------- ----------\n");
		}
		else {
			sb.append("No post processing defined");
		}
		for(CompareEngine ceng : getAllEngines()) {
			if(_params.getCRPClassName()!=null && ceng.getCRP()!=null) {		
				AbstractComparisonProcessor crproc = ceng.getCRP(); 
				// For example, engines with 10/2/1 and 5/0/0 checked/issues/affected give a totals
				// row of 15/2/1. Engines whose processor failed to load get no row but are still
				// shut down.
				sb.append(String.format("%-12s %10d %10d %10d\n", ceng.getEngineIdent(), crproc.getProcessedCount(), crproc.getIssueCount(), crproc.getAffectedObjectsCount()));
				processedCount+=crproc.getProcessedCount();
				issueCount+=crproc.getIssueCount();
				affectedObjectsCount+=crproc.getAffectedObjectsCount();
			}
			ceng.shutdown();
		}		
		if(_params.getCRPClassName()!=null) {
			sb.append("------------- ---------- ---------- ----------\n");
			sb.append(String.format("             %10d %10d %10d\n\n", processedCount, issueCount, affectedObjectsCount));
		}
		
		return sb.toString();
	}	

}
