package com.weldero.monorail.clone.db;

import com.weldero.monorail.clone.utils.IMapAccess;

import org.apache.log4j.Logger;

/**
 * Thread wrapper for migrateTable
 */
public class CloneExecutor extends Thread {

	CloneEngineParameters _engineParams;
	String _sourceTableName,_tableName,_whereClause,_duplCheckField;
	boolean _bAllowNULL,_bTruncate,_bSegment;
	private Logger lgr = Logger.getLogger(getClass());
	private CloneEnginePool _enginePool;
	IMapAccess _map; 
	
	/**
	 * @param params CloneEngineParameters
	 * @param sourceTableName Source table name
	 * @param tableName Target table name
	 * @param whereClause Where clause
	 * @param duplCheckField Duplicate field name
	 * @param bAllowNULL Allow NULLS indicator
	 * @param bTruncate Truncate table indicator
	 * @throws Exception always, this constructor is no longer supported
	 */
	public CloneExecutor(CloneEngineParameters params,String sourceTableName,String tableName,String whereClause,String duplCheckField,boolean bAllowNULL,boolean bTruncate) throws Exception {
		// Always throws. Use the constructor that takes a map and an engine pool.
		throw new Exception("Constructor no longer supported!!");
	}

	/**
	 * @param map Map access
	 * @param enginePool Pool to take the clone engine from
	 * @param params CloneEngineParameters
	 * @param sourceTableName Source table name
	 * @param tableName Target table name
	 * @param whereClause Where clause
	 * @param duplCheckField Duplicate field name
	 * @param bAllowNULL Allow NULLS indicator
	 * @param bTruncate Truncate table indicator
	 * @param bSegment Segment indicator
	 * @throws Exception
	 */
	public CloneExecutor(IMapAccess map,CloneEnginePool enginePool,CloneEngineParameters params,String sourceTableName,String tableName,String whereClause,String duplCheckField,boolean bAllowNULL,boolean bTruncate,boolean bSegment) throws Exception {
		_map=map;
		_enginePool=enginePool;
		_engineParams=params;
		_sourceTableName=sourceTableName;
		_tableName=tableName;
		_whereClause=whereClause;
		_duplCheckField=duplCheckField;
		_bAllowNULL=bAllowNULL;
		_bTruncate=bTruncate;
		_bSegment=bSegment;
	}
	
	/**
	 * Takes an engine per run and gives it back even after a failed migration, so a failure does
	 * not shrink the pool.
	 */
	public void run() {
		lgr.info("Entering CloneExecutor.run()");
		CloneEngine eng=null; 
		try {
			eng=_enginePool.getEngine();
			eng.migrateTable(_map,_sourceTableName,_tableName,_whereClause,_duplCheckField,_bAllowNULL,_bTruncate,_bSegment);
		} catch (Exception e) {
			// Errors are logged, not rethrown. The thread ends normally, so whoever started it
			// sees no failure.
			lgr.error("Error migrating table: "+_sourceTableName+" to "+_tableName+": "+e.getMessage(),e);
		}
		// Only return an engine that was actually obtained from the pool
		if (eng!=null)
			_enginePool.releaseEngine(eng);
		lgr.info("Exiting CloneExecutor.run()");
	}

}
