package com.weldero.monorail.clone.db.v3;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * CloneEnginePool
 *
 * Pool of CloneEngines. A request for a CloneEngine will return a free object
 * or create a new one.
 *
 */
public class CloneEnginePool3 {

    /**
     * Counts engines ever built, not engines in use. It also supplies each new engine's ID.
     */
    private int createdCount = 0;							// Number of engines created

    private CloneEngineParameters3 _params;				// Parameters describing how to initialize
    // each engine

    private List<CloneEngine3> _freeList;				// List of available engines
    private List<CloneEngine3> _sessionList;				// List of all engines created during
    // the session
    private Logger lgr = Logger.getLogger(getClass());

    /**
     * Constructor
     *
     * @param params
     *            Parameters for engine creation
     */
    public CloneEnginePool3(CloneEngineParameters3 params) {

        lgr.info("Initialize engine pool");
        _params = params;
        _freeList = new ArrayList<CloneEngine3>();
        _sessionList = new ArrayList<CloneEngine3>();
    }

    /**
     * Allocate an engine. If no free engines exist, will create a new one.
     *
     * @return Clone engine
     * @throws Exception
     */
    public synchronized CloneEngine3 getEngine() throws Exception {

        lgr.info("getEngine(). Free list size: " + _freeList.size());
        // An engine is built only when none are free, so the pool grows to the peak number of
        // concurrent users and never shrinks.
        if (_freeList.isEmpty()) {

            // Pre-increment makes IDs start at 1: the first engine is 1, the second 2.
            lgr.info("Creating new engine (" + (++createdCount) + ")");
            // The ID is written into the shared parameters before the constructor runs, so it must
            // stay inside this synchronized block.
            _params.setEngineID(createdCount);

            CloneEngine3 newEngine = new CloneEngine3(_params);
            _sessionList.add(newEngine);
            return newEngine;
        } else {

            lgr.info("Allocating engine from free list");
            // Takes the longest-waiting free engine first.
            return _freeList.remove(0);
        }
    }

    /**
     * Return a used engine to the free pool
     *
     * @param freeEngine
     *            Clone engine
     */
    public synchronized void releaseEngine(CloneEngine3 freeEngine) {
        lgr.info("Releasing engine");
        // No check for an engine already on the free list. Releasing one twice lets two callers
        // get the same engine.
        _freeList.add(freeEngine);
        lgr.info("Free list size: " + _freeList.size());
    }

    public synchronized List<CloneEngine3> getEngines() {
        // Returns the pool's own list of every engine built, free or busy, not a copy.
        return _sessionList;
    }
}
