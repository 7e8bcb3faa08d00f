/*
 * Compares records extracted into MongoDB against rows in a relational target database, one
 * document type at a time. checkDataConsistency reads the distinct types from the "load"
 * collection, skips excluded types and types starting with "*", and submits one
 * CompareTypeExecutor per type to a fixed thread pool. It then merges the tasks' "true" results
 * into one status and stores that status and the per-type error records in the report.
 * compareTypeData walks a type's load entries, either all of them or a random sample, and hands
 * each entry to compRowMongoWithRdbms. That method fetches the single-valued (_sp) and repeating
 * (_rp) data on both sides and compares them column by column through compareRow. The target
 * connection is opened in the constructor and closed at the end of checkDataConsistency, so an
 * instance serves one run.
 */
package com.weldero.monorail.tools.report;

import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.DateConstants;
import com.weldero.monorail.injector.defaults.DefaultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConsistencyChecker {
    
    /**
     * Used to prepare the per-type statements in compareTypeData; closed by checkDataConsistency,
     * after which no new statements can be prepared unless setTarConn supplies another connection.
     */
    private Connection tarConn;
    DataCCReport dRep;
    /**
     * When true, the target row is looked up by the source object id and every column is compared;
     * when false, the load entry's newObjId is used and id-like columns are skipped in compareRow.
     */
    private boolean isExtract;
    String whereClause;
    String dbSchema;
    /**
     * Replaced by compareTypeData for each type from defaults_<type>.properties and read by
     * compareRow when a Mongo value is missing.
     */
    DefaultSet defaultRow;
    /**
     * Created anew on each checkDataConsistency call, with _threadCount threads.
     */
    ThreadPoolExecutor _threadPool;
    int _threadCount;

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. Target
     * timestamps become text in this pattern, and a Mongo value matches only if it is stored as
     * exactly that text.
     */
    private static ThreadLocal<SimpleDateFormat> simpleDateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyChecker.class);
    
    /**
     * The target connection is opened here, before any check runs; any exception it throws leaves
     * no checker.
     */
    DataConsistencyChecker (String tarDriver, String tarUrl, String tarUser, String tarPwd,
            boolean isExtract, String whereClause, String dbSchema,int threadCount) throws Exception {
        
        this.tarConn = new Database().createDBConnection(tarDriver, tarUrl, tarUser, tarPwd);
        this.dRep = new DataCCReport();
        this.isExtract = isExtract;
        this.whereClause = whereClause;
        this.dbSchema = dbSchema;
        this._threadCount = threadCount;
    }
    
    /**
     * Returns true only when every submitted type task yields "true", compared case-insensitively.
     * A positive rcc switches the report to random sampling of rcc rows per type; zero or below
     * leaves the report's check mode as it is. Entries in excludeTypeList are matched against the
     * lower-cased type name, so they must be lower case.
     */
    public boolean checkDataConsistency (Integer rcc, MongoDatabase extractorDB,List<String> excludeTypeList) throws Exception  {
        boolean status = true;
        // Shared by all type tasks running on pool threads, hence the synchronized wrapper.
        List<DataCCReport.DocTypeError> errTypes = Collections.synchronizedList(new ArrayList<DataCCReport.DocTypeError>());
        MongoCollection<Document>  loadColl = null;
        
        if( rcc > 0 ) {
            this.dRep.setFullCheck(false);
            this.dRep.setRandomChkCount(rcc);
        }
        
        _threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
        Callable<String> callable = null;
        Future<String> future = null;
        List<Future<String>> futLst = new ArrayList<Future<String>>();

        loadColl  = extractorDB.getCollection("load");
        
        // Each type name is returned once, however many load entries carry it.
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

            // One task per remaining type; its Future is kept so that its result can be read after
            // the pool ends.
            callable = new CompareTypeExecutor(typeName, loadColl, extractorDB, errTypes, this);
            future = _threadPool.submit(callable);
            futLst.add( future);
        }
        
        ThreadPoolExecutor _threadPoolExe = _threadPool;
        // shutdown lets the queued tasks finish but accepts no new ones. The loop below re-polls
        // every second with no upper bound.
        _threadPool.shutdown();
        LOGGER.info("Thread Pool Shut Down Completed. Waiting for types Data Check completion");
        // Waits till all process completes forever. 
        while( !_threadPoolExe.awaitTermination(1000L,TimeUnit.MILLISECONDS)) {
            // keep waiting till all completes
        }
        
        try {
        // Stops at the first result other than "true". Future.get rethrows a task's exception
        // wrapped in ExecutionException, which skips the report update below.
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
            // Closed even when a result read throws, so later statements on this connection fail.
            tarConn.close();
        }

        // Update Check Status
        this.dRep.setCheckStatus(status);
        // Reached only when no result read threw; otherwise the report's status and error types
        // are left untouched.
        this.dRep.setErrTypes(errTypes);

        return status;
    }


    /**
     * Returns true when no error was counted for the type. It appends one DocTypeError to errTypes
     * with the error count and all messages joined, each followed by a blank line. An exception
     * skips the append, so the type then has no entry.
     */
    boolean compareTypeData(String type, DBCollection loadColl,DB extractorDB,List<DataCCReport.DocTypeError> errTypes) throws Exception {
        
        long errorCount  = 0L;
        long rowCount    = 0L;
        // Inner-class instance, bound to this checker's report.
        DataCCReport.DocTypeError dce = dRep.new DocTypeError();
        dce.setTypeName(type);

        List<String> errorList = new ArrayList<String>();
        
        BasicDBObject typeDbo = new BasicDBObject();
        typeDbo.put("type", type);

        // Taken once before the scan. It serves as the row cap in full mode and as the offset
        // range in sampling mode.
        int countType = loadColl.find(typeDbo).count();

        LOGGER.info( type +" " +countType);
        
        // Collections and tables share the suffixes _sp and _rp. dbSchema is prepended with no
        // separator, so it must carry its own, e.g. "repo." with type "dm_document" gives
        // "repo.dm_document_sp".
        DBCollection srcTypeSp = extractorDB.getCollection(type+"_sp");
        DBCollection srcTypeRp = extractorDB.getCollection(type+"_rp");
        
        PreparedStatement stmtS = tarConn.prepareStatement(
                "SELECT * FROM "+ this.dbSchema + type + "_sp"+" WHERE r_object_id=?");
        PreparedStatement stmtR = tarConn.prepareStatement(
                "SELECT * FROM "+ this.dbSchema + type + "_rp"+" WHERE r_object_id=?");
        DBCursor loadIDsCur = null;
        int random;
        try {

        defaultRow = new DefaultSet(PropertyUtility.findLoadPropertiesFile("defaults_"+type+".properties"));
        if( this.dRep.isFullCheck()) {
            // No-timeout cursor, so a long full scan is not dropped by the server; closed in the
            // finally block.
            loadIDsCur = loadColl.find(typeDbo).addOption(Bytes.QUERYOPTION_NOTIMEOUT);

            while( loadIDsCur.hasNext()) {
                
                // Checks at most countType entries even if entries were added after the count was
                // taken.
                if( rowCount >= countType ) 
                    break;
                errorCount += compRowMongoWithRdbms( type,  loadIDsCur,
                        srcTypeSp, srcTypeRp, stmtS,  stmtR, errorList) ;
                rowCount++;
                // Progress is logged every 5000 rows, e.g. at 5000, 10000 and so on.
                if(rowCount%5000 == 0) {
                    LOGGER.info("Number of Rows Checked for Type: "+ type+ " :" + rowCount);
                }
            }
        } else {

            // Example: rcc 100 with 40 load entries gives 40 picks; with 0 entries the loop never
            // runs, so nextInt is never called with 0.
            int rowsToChk  = Math.min(this.dRep.getRandomChkCount(), countType);

            for(int i=0; i<rowsToChk; i++ ) {

                // Offsets are drawn independently in [0, countType), so one entry can be checked
                // more than once and another not at all.
                random = new Random().nextInt(countType);
                loadIDsCur = loadColl.find(typeDbo).limit(1).skip(random);

                // Skips an offset that lies past the end, e.g. when entries were removed after the
                // count.
                if( !loadIDsCur.hasNext()) 
                    continue;
                
                errorCount += compRowMongoWithRdbms( type,  loadIDsCur,
                        srcTypeSp, srcTypeRp, stmtS,  stmtR, errorList) ;
            }
        }

        dce.setErrorCount(errorCount);

        StringBuilder sb = new StringBuilder();
        for (String s : errorList ) {
            sb.append(s);
            sb.append("\n\n");
        }
        dce.setErrList(sb.toString());
        // Added only when the walk finishes without an exception.
        errTypes.add(dce);
        } finally {
            // Runs on success and on failure, so the statements prepared for this type are always
            // closed.
            if (loadIDsCur != null) {
                loadIDsCur.close();
            }
            stmtS.close();
            stmtR.close();
        }

        if ( errorCount > 0) {
            return false;
        } else {
            return true;
        }

    }


    /**
     * Consumes exactly one entry from loadIDsCur, so the caller must have seen hasNext true.
     * Returns the number of errors found for that entry and appends their messages to errorList.
     * It counts 1 per missing side, 1 per row that compareRow rejects whatever the number of bad
     * columns, and 1 per repeating-row problem.
     */
    long compRowMongoWithRdbms( String type, DBCursor loadIDsCur,DBCollection srcTypeSp,DBCollection srcTypeRp,
            PreparedStatement stmtS,PreparedStatement stmtR, List<String> errorList) throws Exception {

        long errorCount = 0L;
        DBObject srcRowS = null;

        DBObject idDbo = loadIDsCur.next() ;
        String srcObjId = (String) idDbo.get("objId");
        LOGGER.debug("Source object id is:" + srcObjId);

        srcRowS = getRowFromMongo(srcObjId, srcTypeSp);

        if( null == srcRowS) {
            String error = "Object id:"+srcObjId +" was not found in MongoDB(Single)";
            errorList.add(error);
            LOGGER.error( error);
            errorCount++;
        } 

        String tarObjId = null;
        // In extract mode both sides share one id; otherwise the target id comes from the load
        // entry's newObjId.
        if(this.isExtract) {
            tarObjId = srcObjId;
        } else {
            tarObjId = (String) idDbo.get("newObjId");
        }

        LOGGER.debug("Target object id is:" + tarObjId);

        // The single-valued target row, already positioned by getRowFromDB, or null when absent.
        ResultSet rsSrc = getRowFromDB(tarObjId, stmtS);

        if( null == rsSrc) {
            String error = "Object id:"+tarObjId +" was not found in the DB(Single)";
            errorList.add(error);
            LOGGER.error( error);
            errorCount++;
        }

        // Runs only when both sides exist; a missing side was already counted above.
        if( (srcRowS != null) && (rsSrc != null )) {
            boolean compStatus = compareRow(rsSrc, srcRowS, errorList,defaultRow);
            if (!compStatus ) {
                errorCount++;
            }
        }

        ResultSet rsTar  = null;

        // Repeating data is not compared for these four types, matched case-insensitively.
        if( !(type.equalsIgnoreCase("dm_relation") || type.equalsIgnoreCase("dm_assembly")
                || type.equalsIgnoreCase("dmr_containment") || type.equalsIgnoreCase("dm_audittrail"))){

            String error;
            int srcRowCount = 0;
            int tarRowCount = 0;

            List<DBObject> srcRowRList = getRowsFromMongo(srcObjId, srcTypeRp);

            srcRowCount = srcRowRList.size();
            // An empty Mongo list is counted, but the DB side is still read so that its row count
            // can be reported.
            if( srcRowRList.size() == 0 ) {
            	error = "Object id:"+srcObjId +" was not found in the MongoDB(Repeating) corresponding DB Object id:"+tarObjId;
                errorList.add(error);
                LOGGER.error( error);
                errorCount++;
            }

            rsTar = getRowFromDB(tarObjId, stmtR);

            if( null == rsTar) {
                error = "Object id:"+tarObjId +" was not found in the DB(Repeating)";
                errorList.add(error);
                LOGGER.error( error);
                errorCount++;
            } else {
                // One pass per Mongo repeating row. Each pass takes the next DB row and finds its
                // Mongo partner by i_position, not by order. Example: Mongo positions "0","1","2"
                // and DB rows 0 and 1 give two compared pairs, and the third pass finds the DB set
                // exhausted and records a row-count error.
                for(int i=0; i<srcRowRList.size(); i++)  {

                    if(!rsTar.isAfterLast()){

                        tarRowCount++;
                        int ipos = rsTar.getInt("i_position");
                        boolean found = false;
                        DBObject sRow = null;

                        // Linear search in which the first Mongo row with an equal position wins,
                        // so the work grows with the square of the row count.
                        for( int j=0; j<srcRowRList.size(); j++ ) {

                            sRow = srcRowRList.get(j);
                            // Mongo keeps i_position as text; a non-numeric value makes parseInt
                            // throw, which aborts the whole type.
                            int siPos = Integer.parseInt((String) sRow.get("i_position"));
                            if(siPos == ipos) {
                                found = true;
                                break;
                            }
                        }

                        if( found ) {
                            if(!compareRow(rsTar, sRow, errorList,defaultRow)){
                                errorCount++;
                            }
                        }else{
                            error = "Mismatch Attribute(Repeating)- Object id:"+srcObjId +" attribute value for i_position:"+ipos +" not found in MongoDB, DB object id:"+tarObjId;
                            errorList.add(error);
                            LOGGER.error( error);
                            errorCount++;
                        }

                        // Moves to the next DB row. Past the last one, isAfterLast turns true and
                        // later passes take the mismatch branch.
                        rsTar.next();

                    }else{
                        error = "Object id:"+tarObjId +" row count mismatch. Row was not found in the DB(Repeating)";
                        errorList.add(error);
                        LOGGER.error( error);
                        errorCount++;
                    }
                }

                // Counts the DB rows left over, so tarRowCount ends as the full DB row count.
                // Example: 2 Mongo rows and 3 DB rows give 2 counted in the loop and 1 here.
                while(!rsTar.isAfterLast()){
                    tarRowCount++;
                    rsTar.next();
                }

                // With 2 Mongo rows against 3 DB rows this adds one error. With more Mongo rows,
                // each unmatched pass has already added one and this adds another.
                if(srcRowCount!=tarRowCount){
                    error = "Mismatch Count(Repeating)- Object id:"+srcObjId +" row count value in MongoDB:"+srcRowCount+" and value in DB:"+ tarRowCount+" with object id:"+tarObjId;
                    errorList.add(error);
                    LOGGER.error( error);
                    errorCount++;
                }
            }           
        }
        
        return errorCount;
    }

    /**
     * Returns the first document whose r_object_id equals objId, or null when none exists; later
     * matches are ignored.
     */
    DBObject getRowFromMongo(String objId, DBCollection collection) {

        DBObject srcRow=null;

        BasicDBObject srcDbo = new BasicDBObject();
        srcDbo.put("r_object_id", objId);

        DBCursor srcIDCur = null;
        srcIDCur = collection.find(srcDbo).addOption(Bytes.QUERYOPTION_NOTIMEOUT);

        if( srcIDCur.hasNext()) {
            srcRow = srcIDCur.next();
        } else {
            return null;
        }

        return srcRow;
    }
    
    /**
     * Returns every document with that r_object_id in cursor order, or an empty list.
     */
    List<DBObject> getRowsFromMongo(String objId, DBCollection collection) {

        List<DBObject> srcRowList=new ArrayList<DBObject>();

        BasicDBObject srcDbo = new BasicDBObject();
        srcDbo.put("r_object_id", objId);

        DBCursor srcIDCur = null;
        srcIDCur = collection.find(srcDbo).addOption(Bytes.QUERYOPTION_NOTIMEOUT);

        while( srcIDCur.hasNext()) { 
            srcRowList.add(srcIDCur.next());
        }
        return srcRowList;
    }
    
    /**
     * The returned set is already on its first row, so callers read it without calling next; null
     * means no row. Re-executing the same statement closes the previous ResultSet, so a returned
     * set stays usable only until the next call with that statement.
     */
    ResultSet getRowFromDB(String objId, PreparedStatement stmt) throws Exception {
        
        stmt.setString(1, objId);
        ResultSet rs = stmt.executeQuery();

        if( rs.next() ) {
            return rs;
        } else {
            return null;
        }
    }

    /**
     * Walks the DB row's columns and reads each Mongo field under the lower-cased column name,
     * cast to String. Returns false if any column mismatched, adding one message per mismatched
     * column.
     */
    boolean compareRow(ResultSet rs, DBObject srcRow, List<String> errorList,DefaultSet defaultValues) throws Exception{

        boolean comStatus = true;
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        String srcColValue;
        String tarColValue;
        String colName;
        for (int index = 1; index <= columnCount; index++) {

            colName = rsmd.getColumnName(index);
            
            // Outside extract mode, columns ending in _id and the five names listed are skipped,
            // because ids differ between source and target.
            if ( isExtract || !(colName.toLowerCase().endsWith("_id") || 
                    colName.equalsIgnoreCase("format") ||
                    colName.equalsIgnoreCase("i_partition") ||
                    colName.equalsIgnoreCase("acl_domain") ||
                    colName.equalsIgnoreCase("i_format") ||
                    colName.equalsIgnoreCase("owner_name")) ) {

                srcColValue = (String) srcRow.get(colName.toLowerCase());

                // Numeric columns are normalized through Double so that equal numbers give equal
                // text. Example: source "10" and target "10.00" in a DECIMAL column both become
                // "10.0". A non-numeric source value makes parseDouble throw.
                if ( (srcColValue !=null) && ((rs.getMetaData().getColumnType(index)==java.sql.Types.DECIMAL) || (rs.getMetaData().getColumnType(index)==java.sql.Types.DOUBLE)
                        || (rs.getMetaData().getColumnType(index)==java.sql.Types.FLOAT)) ) {
                    Double temp = Double.parseDouble((String) srcRow.get(colName.toLowerCase()));
                    srcColValue = String.valueOf(temp);
                }

                // Formatted in the running thread's default time zone, dropping milliseconds.
                if( rs.getMetaData().getColumnType(index)==java.sql.Types.TIMESTAMP ) {
                    if( rs.getTimestamp(colName) != null ) {
                        tarColValue = simpleDateFormatHolder.get().format(rs.getTimestamp(colName));
                    }else {
                        tarColValue = null;
                    }
                } else {
                    tarColValue = rs.getString(colName);
                    // Numeric target text goes through Double as well, so equal numbers give equal text.
                    if ( (srcColValue !=null) && (tarColValue !=null) && ((rs.getMetaData().getColumnType(index)==java.sql.Types.DECIMAL) || (rs.getMetaData().getColumnType(index)==java.sql.Types.DOUBLE)
                            || (rs.getMetaData().getColumnType(index)==java.sql.Types.FLOAT)) ) {
                        tarColValue = String.valueOf(Double.parseDouble(tarColValue.trim()));
                    }
                }

                // A column that is null on both sides counts as a match.
                if( (srcColValue!=null) || (tarColValue!=null) ){

                    String error = null;
                    if(srcColValue==null){
                        // When the Mongo value is absent and a default exists for the column, the
                        // default is taken and no error is recorded.
                        if(defaultValues.containsKey(colName) ) {
                            srcColValue = defaultValues.get(colName).toString();
                        }else {                          
                            error = "Mismatch- Object id:"+(String)srcRow.get("r_object_id") +" Field:"+colName +" value in MongoDB:"+srcColValue+" and value in DB:"+tarColValue.trim()+" with object id:"+rs.getString("r_object_id");
                            errorList.add(error);
                            LOGGER.error( error);
                            comStatus = false;
                        }
                    }else{
                        if(tarColValue==null){
                            error = "Mismatch- Object id:"+(String)srcRow.get("r_object_id") +" Field:"+colName +" value in MongoDB:"+srcColValue.trim()+" and value in DB:"+tarColValue+" with object id:"+rs.getString("r_object_id");
                            errorList.add(error);
                            LOGGER.error( error);
                            comStatus = false;
                        } else {
                            srcColValue = srcColValue.trim();
                            tarColValue = tarColValue.trim();
                            // When DateConstants.valueIsNull accepts both values, the pair is not
                            // compared.
                            if (!(DateConstants.valueIsNull(srcColValue) && DateConstants.valueIsNull(tarColValue))){
                                // Exact, case-sensitive comparison after trimming both sides.
                                if(!srcColValue.equals(tarColValue)){
                                    String error1 = "Mismatch- Object id:"+(String)srcRow.get("r_object_id")+" Field:"+colName +" in MongoDB:"+srcColValue+" does not match value in DB:"+tarColValue+" with object id:"+rs.getString("r_object_id");
                                    errorList.add(error1);
                                    LOGGER.error( error1);
                                    comStatus = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return comStatus;
    }


    /**
     * Compares two relational rows. Column names come from srcRs's metadata and are read by name
     * from tarRs, so tarRs must have columns of the same names. The listed id columns and format
     * are always skipped, with no numeric normalization and no defaults. Values are compared
     * untrimmed; only the messages show trimmed text.
     */
    boolean compareRow(ResultSet srcRs, ResultSet tarRs, List<String> errorList, DefaultSet defaultValues) throws Exception{

        boolean comStatus = true;
        ResultSetMetaData rsmd = srcRs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        String srcColValue;
        String tarColValue;
        String colName;
        for (int index = 1; index <= columnCount; index++) {

            colName = rsmd.getColumnName(index);

            if (!(colName.equalsIgnoreCase("r_object_id") || colName.equalsIgnoreCase("i_chronicle_id") ||
                    colName.equalsIgnoreCase("i_cabinet_id") || colName.equalsIgnoreCase("i_contents_id") ||
                    colName.equalsIgnoreCase("parent_id") || colName.equalsIgnoreCase("storage_id") ||
                    colName.equalsIgnoreCase("format"))){

                // The timestamp branch is chosen from the source column type alone.
                if( srcRs.getMetaData().getColumnType(index)==java.sql.Types.TIMESTAMP ) {
                    srcColValue = srcRs.getTimestamp(colName) != null
                            ? simpleDateFormatHolder.get().format(srcRs.getTimestamp(colName)) : null;
                    tarColValue = tarRs.getTimestamp(colName) != null
                            ? simpleDateFormatHolder.get().format(tarRs.getTimestamp(colName)) : null;
                } else {
                    srcColValue = srcRs.getString(colName);
                    tarColValue = tarRs.getString(colName);
                }

                if((srcColValue!=null) || (tarColValue!=null)){
                    String error = null;
                    if(srcColValue==null){
                        error = "Mismatch- Object id:"+srcRs.getString("r_object_id") +" Field:"+colName +" value in src:"+srcColValue+" and value in target:"+tarColValue.trim()+" with object id:"+tarRs.getString("r_object_id");
                        errorList.add(error);
                        LOGGER.error( error);
                        comStatus = false;
                    }else{
                        if(tarColValue==null){
                            error = "Mismatch- Object id:"+srcRs.getString("r_object_id") +" Field:"+colName +" value in src:"+srcColValue.trim()+" and value in target:"+tarColValue+" with object id:"+tarRs.getString("r_object_id");
                            errorList.add(error);
                            LOGGER.error( error);
                            comStatus = false;
                        }else{
                            if(!srcColValue.equals(tarColValue)){
                                String error1 = "Mismatch- Object id:"+srcRs.getString("r_object_id")+" Field:"+colName +" in src:"+srcColValue.trim()+" does not match value in target:"+tarColValue.trim()+" with object id:"+tarRs.getString("r_object_id");
                                errorList.add(error1);
                                LOGGER.error( error1);
                                comStatus = false;
                            }
                        }
                    }
                }
            }
        }
        return comStatus;
    }
    
    public Connection getTarConn() {
        return tarConn;
    }

    public void setTarConn(Connection tarConn) {
        this.tarConn = tarConn;
    }

    /**
     * The report that checkDataConsistency fills with the status and per-type errors.
     */
    public DataCCReport getdRep() {
        return dRep;
    }

    public void setdRep(DataCCReport dRep) {
        this.dRep = dRep;
    }
    
    
    
}
