/*
 * Runs one batch of plain rows on a worker thread: it borrows an engine from the pool, runs the
 * repeating or single batch according to the flag, and returns the engine to the pool.
 */
package com.weldero.monorail.tools.transform.engine;

import com.mongodb.DBObject;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransformExecutor implements Runnable {
    TransformEnginePool _enginePool;
    List<DBObject> _payload;
    boolean _bRepeating;
    private Logger lgr = LogManager.getLogger(this.getClass().getName());

    public TransformExecutor(TransformEnginePool enginePool, List<DBObject> payload, boolean bRepeating) throws Exception {
        _enginePool = enginePool;
        _payload = payload;
        _bRepeating = bRepeating;
    }

    public void run() {
        // get a session engine from the pool
        TransformEngine engine = null;
        try {
            engine = _enginePool.getEngine();

            if (_bRepeating) {
                engine.applyRepeatingTransformBatch(_payload);
            }
            else {
                engine.applySingleTransformBatch(_payload);
            }

        }
        catch (Exception e) {
            // Only the message is logged, and the exception stays inside run, so the engine is
            // still released below.
            e.printStackTrace();
            lgr.error(e.getMessage());
        }
        // release the engine back into the pool
        if (engine != null) _enginePool.releaseEngine(engine);
    }

}
