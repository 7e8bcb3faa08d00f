package com.weldero.monorail.clone.db.v3;

import com.weldero.monorail.clone.db.shim.TableDef;
import com.weldero.monorail.clone.utils.IMapAccess;

import org.apache.log4j.Logger;

/**
 * CloneExecutor
 *
 */
public class CloneExecutor3 extends Thread {

    CloneEngineParameters3 _engineParams;

    TableDef srcTD;
    TableDef trgTD;

    String _whereClause;
    String _duplCheckField;
    boolean _bAllowNULL;
    boolean _bTruncate;
    boolean _bSegment;

    private Logger lgr = Logger.getLogger(getClass());
    private CloneEnginePool3 _enginePool;

    IMapAccess _map;

    /**
     * Constructor
     *
     * No longer supported; always throws.
     *
     * @param params Parameters for the engine pool.
     * @param srcTD Source table definition (table name, view name, indexed column, primary key, exclude list)
     * @param trgTD Target table definition
     * @param whereClause Source table where clause
     * @param duplCheckField Target field used to determine if a duplicate rec exists
     * @param bAllowNULL
     * @param bTruncate True if table should be truncated before processing
     *
     * @throws Exception Always
     */
    public CloneExecutor3(CloneEngineParameters3 params,
                          TableDef srcTD,
                          TableDef trgTD,
                          String whereClause,
                          String duplCheckField,
                          boolean bAllowNULL,
                          boolean bTruncate) throws Exception {
        // Kept only so old callers fail loudly at construction instead of running without a pool
        // or map.
        throw new Exception("Constructor no longer supported!!");
    }

    public CloneExecutor3(IMapAccess map, CloneEnginePool3 enginePool, CloneEngineParameters3 params,
                          TableDef srcTD,
                          TableDef trgTD,
                          String whereClause,
                          String duplCheckField,
                          boolean bAllowNULL,
                          boolean bTruncate,
                          boolean bSegment
    ) throws Exception {

        _map = map;
        _enginePool = enginePool;
        _engineParams = params;

        this.srcTD = srcTD;
        this.trgTD = trgTD;

        _whereClause = whereClause;
        _duplCheckField = duplCheckField;

        _bAllowNULL = bAllowNULL;
        _bTruncate = bTruncate;
        _bSegment = bSegment;
    }

    /**
     * Run
     *
     *  Execute migration thread.
     */
    @Override
    public void run() {

        lgr.info("Entering CloneExecutor.run()");
        CloneEngine3 eng = null;
        try {
            eng = _enginePool.getEngine();
            // All migration options come from the constructor, so one executor covers exactly one
            // source-to-target table.
            eng.migrateTable(_map, srcTD, trgTD, _whereClause, _duplCheckField, _bAllowNULL, _bTruncate, _bSegment);
        } catch (Exception e) {

            // Failures are logged and swallowed. The thread ends normally and the caller learns of
            // the error only from the log.
            lgr.error("Error migrating table: " + srcTD.getName() + " to " + trgTD.getName() + ": " + e.getMessage(), e);
        }
        // The engine goes back to the pool after success or failure. It is null only when
        // getEngine itself threw.
        if (eng != null) {
            _enginePool.releaseEngine(eng);
        }
        lgr.info("Exiting CloneExecutor.run()");
    }
}
