/*
 * Hands transform engines out to worker threads and takes them back for reuse. Engines are created
 * on demand when the free list is empty, or up front by the counting constructor, and every engine
 * created is also kept in the session list. The synchronized methods serialize access to the lists
 * and the counter.
 */
package com.weldero.monorail.tools.transform.engine;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransformEnginePool {
    /**
     * Numbers engines from 1 upward; each value also becomes a new engine's ID.
     */
    private int createdCount = 0;
    private TransformEngineParameters _params;
    private List<TransformEngine> _freeList;
    private List<TransformEngine> _sessionList;
    Logger lgr = LogManager.getLogger(this.getClass().getName());

    public void init(TransformEngineParameters params) {
        _params = params;
        _freeList = new ArrayList<TransformEngine>();
        _sessionList = new ArrayList<TransformEngine>();
    }

    public TransformEnginePool(TransformEngineParameters params) {
        init(params);
    }

    /**
     * Pre-creates initialCount engines onto the free list; a failure is logged and that engine is
     * skipped.
     */
    public TransformEnginePool(TransformEngineParameters params, int initialCount) {
        init(params);
        for (int k = 0; k < initialCount; k++) {
            try {
                releaseEngine(newEngine());
            }
            catch (Exception e) {
                lgr.info(e.getMessage(), e);
            }
        }
    }

    private synchronized TransformEngine newEngine() throws Exception {
        lgr.info("Creating new engine (" + ++createdCount + ")");
        // The shared parameter object is changed before construction, because the engine reads its
        // ID from it then.
        _params.setEngineID(createdCount);
        TransformEngine newEngine = new TransformEngine(_params);
        _sessionList.add(newEngine);
        return newEngine;
    }

    /**
     * Reuses the oldest free engine; no upper limit caps how many engines are created.
     */
    public synchronized TransformEngine getEngine() throws Exception
    {
        if (_freeList.isEmpty())
            return newEngine();
        else {
            lgr.debug("Allocating engine from free list");
            return _freeList.remove(0);
        }
    }

    public synchronized void releaseEngine(TransformEngine freeEngine) {
        lgr.debug("Releasing engine");
        _freeList.add(freeEngine);
    }

    /**
     * Returns the live session list itself, without synchronization.
     */
    public List<TransformEngine> getAllEngines() {
        return _sessionList;
    }

}
