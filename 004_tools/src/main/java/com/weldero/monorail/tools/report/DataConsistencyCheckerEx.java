/*
 * Runs the same per-type fan-out as DataConsistencyChecker, but hands each CompareTypeExecutor the
 * connection, report, mode flag, where clause and schema rather than the checker. One try/finally
 * covers listing the types, submitting the tasks, waiting for them and reading their results. So
 * even when one of those steps throws, the pool is shut down and awaited before the shared target
 * connection is closed. The returned status is true only when every task yields "true", and it is
 * stored in the report along with the collected error types.
 */
package com.weldero.monorail.tools.report;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.injector.defaults.DefaultSet;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConsistencyCheckerEx {
    
    private Connection tarConn;
    DataCCReport dRep;
    private boolean isExtract;
    String whereClause;
    String dbSchema;
    DefaultSet defaultRow;
    ThreadPoolExecutor _threadPool;
    int _threadCount;

    private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyCheckerEx.class);
    
    DataConsistencyCheckerEx (String tarDriver, String tarUrl, String tarUser, String tarPwd,
            boolean isExtract, String whereClause, String dbSchema,int threadCount) throws Exception {
        
        this.tarConn = new Database().createDBConnection(tarDriver, tarUrl, tarUser, tarPwd);
        this.dRep = new DataCCReport();
        this.isExtract = isExtract;
        this.whereClause = whereClause;
        this.dbSchema = dbSchema;
        this._threadCount = threadCount;
    }
    
    /**
     * A positive rcc switches the report to random sampling of rcc rows per type. Excluded types
     * are matched on the lower-cased name, and names starting with "*" are always skipped.
     */
    public boolean checkDataConsistency (Integer rcc, MongoDatabase extractorDB,List<String> excludeTypeList) throws Exception  {
        boolean status = true;
        // Passed to every task, which may run at the same time on pool threads, hence the
        // synchronized wrapper.
        List<DataCCReport.DocTypeError> errTypes = Collections.synchronizedList(new ArrayList<DataCCReport.DocTypeError>());
        MongoCollection<Document>  loadColl = null;
        
        if( rcc > 0 ) {
            this.dRep.setFullCheck(false);
            this.dRep.setRandomChkCount(rcc);
        }
        
        _threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
        CompareTypeExecutor ctExe = null;
        Future<String> future = null;
        List<Future<String>> futLst = new ArrayList<Future<String>>();

        try {
        loadColl  = extractorDB.getCollection("load");
        
        DistinctIterable<String> typesLst = loadColl.distinct("type",String.class);     

        for (MongoCursor<String> cursor = typesLst.iterator(); cursor.hasNext();) {
            String typeName = cursor.next();
            
            if( (excludeTypeList!= null) && ( excludeTypeList.contains(typeName.toLowerCase())) ) {
            	LOGGER.info("Ignoring comparison for type:" +typeName);
                continue;
            }
            // System types are not compared
            if(typeName.startsWith("*")) {
                continue;
            }

            // Every task receives the same JDBC connection and the same report object.
            ctExe = new CompareTypeExecutor(typeName, loadColl, extractorDB, errTypes, this.tarConn, this.dRep, this.isExtract, this.whereClause,this.dbSchema);
            future = _threadPool.submit(ctExe);
            futLst.add( future);
        }
        
        ThreadPoolExecutor _threadPoolExe = _threadPool;
        // Normal path: no new tasks are accepted, and the loop below waits without limit for the
        // queued ones.
        _threadPool.shutdown();
        LOGGER.info("Thread Pool Shut Down Completed. Waiting for types Data Check completion");
        // Waits till all process completes forever. 
        while( !_threadPoolExe.awaitTermination(1000L,TimeUnit.MILLISECONDS)) {
            // keep waiting till all completes
        }
        
        // Stops at the first result other than "true". Future.get rethrows a task's failure as
        // ExecutionException, which leads to the finally block.
        for (int i = 0; i < futLst.size(); ++i) {
            Future<String> futObj = futLst.get(i);
            if( futObj.get().equalsIgnoreCase("true") ){
                continue;
            } else {
                status = false;
                break;
            }
        }       
        } finally {
            // Also reached on failure: stops the pool and waits for the tasks already submitted.
            _threadPool.shutdown();
            // Calling shutdown on an executor already shut down has no effect, so the normal path
            // only repeats the wait here.
            while( !_threadPool.awaitTermination(1000L,TimeUnit.MILLISECONDS)) {
                // keep waiting till all completes
            }
            // Closed only after every task has ended, since all of them share this connection.
            tarConn.close();
        }

        // Update Check Status
        this.dRep.setCheckStatus(status);
        // Reached only when no exception escaped, so a failed run leaves the report's status and
        // error types untouched.
        this.dRep.setErrTypes(errTypes);

        return status;
    }

    public Connection getTarConn() {
        return tarConn;
    }

    public void setTarConn(Connection tarConn) {
        this.tarConn = tarConn;
    }

    public DataCCReport getdRep() {
        return dRep;
    }

    public void setdRep(DataCCReport dRep) {
        this.dRep = dRep;
    }
    
    
    
}
