package com.weldero.monorail.clone.db;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pool of clone engines, created from the parameters passed to the constructor.
 *
 */
public class CloneEnginePool {
	/**
	 * Only ever grows and doubles as the engine ID, so IDs start at 1.
	 */
	private int createdCount=0;
	private CloneEngineParameters _params;

	private List<CloneEngine> _freeList,_sessionList;
	private Logger lgr = Logger.getLogger(getClass());
	
	/**
	 * Create parameterised engine pool. 
	 */
	public CloneEnginePool(CloneEngineParameters params) {
		lgr.info("Initialize engine pool");
		_params=params;
		_freeList=new ArrayList<CloneEngine>();
		_sessionList=new ArrayList<CloneEngine>();
	}
	
	/**
	 * Synchronized access to engine pool
	 * @return CloneEngine to use
	 */
	public synchronized CloneEngine getEngine() throws Exception {
		lgr.info("getEngine(). Free list size: "+_freeList.size());
		// No upper bound: every request finds an engine at once, creating one if none are free.
		if (_freeList.isEmpty()) {
			lgr.info("Creating new engine ("+(++createdCount)+")");
			// Sets the ID on the shared parameters object. The method lock keeps setting it and
			// constructing the engine together.
			_params.setEngineID(createdCount);
			CloneEngine newEngine=new CloneEngine(_params); 
			_sessionList.add(newEngine);
			return newEngine;
		} else 
		{
			lgr.info("Allocating engine from free list");
			// Takes the engine released earliest.
			return _freeList.remove(0);
		}
	}

	/**
	 * Return CloneEngine to free list
	 * @param freeEngine CloneEngine to return
	 */	
	public synchronized void releaseEngine(CloneEngine freeEngine) {
		lgr.info("Releasing engine");
		_freeList.add(freeEngine);
		lgr.info("Free list size: "+_freeList.size());
	}
	
	/**
	 * @return List of all clone engines in this pool (both free and in use)
	 */
	public synchronized List<CloneEngine> getEngines() {
		// Returns the internal list itself. Engines are added to it but never removed.
		return _sessionList;
	}
	
}
