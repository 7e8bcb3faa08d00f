/*
 * Runs one batch of combo objects on a worker thread: it borrows an engine from the shared pool,
 * hands it the whole payload to transform and write, and returns the engine to the pool
 * afterwards.
 */
package com.weldero.monorail.tools.transform.engine;

import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.commons.EMAUIConstants;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransformComboExecutor implements Runnable {
    TransformEnginePool _enginePool;
    List<ComboObject> _payload;
    boolean _bRepeating;
    Logger lgr = LogManager.getLogger(this.getClass().getName());


    public TransformComboExecutor(TransformEnginePool enginePool, List<ComboObject> payload, boolean bRepeating) throws Exception {
        _enginePool = enginePool;
        _payload = payload;
        _bRepeating = bRepeating;
    }

    public void run() {
        // get a session engine from the pool
        TransformEngine engine = null;
        try {
            engine = _enginePool.getEngine();
            // The engine writes each object as it goes, so a failure partway through leaves the
            // earlier objects already stored.
            engine.applyComboTransformBatch(_payload);
        }
        catch (Exception e) {
            e.printStackTrace();
            lgr.error(e.getMessage(), e);
            // An Exception is logged and, when a status singleton exists, reported as an error
            // status; it does not leave run, so the engine is still released below.
            if (StatusSingleton.getStatusSingletonObject() != null) StatusSingleton.getStatusSingletonObject().updateStatus(EMAUIConstants.STATUS_ERROR, e.getMessage());
        }
        // release the engine back into the pool
        if (engine != null) _enginePool.releaseEngine(engine);
    }

}
