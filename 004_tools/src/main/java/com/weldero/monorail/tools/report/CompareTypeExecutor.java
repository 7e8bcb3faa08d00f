/*
 * Checks, for one object type, that rows loaded into a relational database match the source rows
 * kept in MongoDB, running as a Callable with one instance per type. call names the thread and
 * runs compareTypeData. That method reads the type's object ids from the load collection, fills
 * batched IN-list queries on the type's _sp and _rp tables through RowsProcessorUtil, and hands
 * each executed batch to compare. compare walks the batch's source-to-target id map and calls
 * compRowMongoWithRdbms, which checks the single-valued row and the repeating rows against the
 * type's _sp and _rp MongoDB collections through compareRow. Every mismatch is counted and
 * described in an error list, and the per-type total is added to the caller's list as a
 * DocTypeError.
 */
package com.weldero.monorail.tools.report;

import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.DateConstants;
import com.weldero.monorail.injector.defaults.DefaultSet;
import com.weldero.monorail.tools.report.DataCCReport.DocTypeError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareTypeExecutor implements Callable<String>{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyChecker.class);
	/**
	 * Type name used for the thread name, the load filter "type" value, and the _sp/_rp table and
	 * collection names.
	 */
	String _typeName;
	MongoCollection<Document> _loadColl;
	MongoDatabase _extractorDB;
	List<DocTypeError> _errTypes;
	DataConsistencyChecker _dcc;
	Connection tarConn;
	DataCCReport dRep;
	boolean isExtract;
	String whereClause;
	String dbSchema;
	DefaultSet defaultRow;
	/**
	 * Number of ids per IN-list statement, and also the batch size at which a statement is
	 * executed and compared.
	 */
	int inBatchSize=50;
	
	private static ThreadLocal<SimpleDateFormat> simpleDateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }
    };
    	
	public CompareTypeExecutor(String _typeName,
			MongoCollection<Document> _loadColl, MongoDatabase _extractorDB,
			List<DocTypeError> _errTypes, DataConsistencyChecker _dcc) {
		this._typeName = _typeName;
		this._loadColl = _loadColl;
		this._extractorDB = _extractorDB;
		this._errTypes = _errTypes;
		this._dcc=_dcc;
	}
	
	/**
	 * dbSchema is placed directly before the table name, so it must carry its own separator: with
	 * "app." and type dm_document the query reads app.dm_document_sp.
	 */
	public CompareTypeExecutor(String typeName,
			MongoCollection<Document> loadColl, MongoDatabase extractorDB,
			List<DocTypeError> errTypes, Connection tarConn, DataCCReport dRep,
			boolean isExtract,String whereClause, String dbSchema) {
		this._typeName = typeName;
		this._loadColl = loadColl;
		this._extractorDB = extractorDB;
		this._errTypes = errTypes;
		this.tarConn = tarConn;
		this.dRep = dRep;
		this.isExtract = isExtract;
		this.whereClause = whereClause;
		this.dbSchema=dbSchema;
	}

	@Override
	public String call() throws Exception{
		
		// status stays false when compareTypeData throws, so call returns "false" both for a
		// failed check and for an error.
		boolean status=false;
		try{			
			// Renames the pool thread so that log lines show which type it is checking.
			Thread.currentThread().setName("DCC Thread:"+this._typeName);
			
			status=compareTypeData(this._typeName, this._loadColl, this._extractorDB, this._errTypes);
			LOGGER.info("Running:Data check for:"+this._typeName+" complete :Status:"+String.valueOf(status));
		} catch(Exception e){
			e.printStackTrace();
		}
		return String.valueOf(status);		
	}
	
	boolean compareTypeData(String type, MongoCollection<Document> loadColl, MongoDatabase extractorDB,List<DocTypeError> errTypes) throws Exception{
		long errorCount=0;
		long rowCount=0;
		
		// DocTypeError is a non-static inner class, so it is created through the report instance
		// dRep.
		DocTypeError dce = dRep.new DocTypeError();
		dce.setTypeName(type);
		List<String> errorList = new ArrayList<String>();

		BasicDBObject typeDbo = new BasicDBObject();
		typeDbo.put("type",type);
		// countType caps the full scan and bounds the random sample.
		long countType = loadColl.count(typeDbo);
		
		LOGGER.info(type+" "+countType);
		MongoCollection<Document> srcTypeSp=extractorDB.getCollection(type+"_sp");
		MongoCollection<Document> srcTypeRp=extractorDB.getCollection(type+"_rp");
		
		// The statements are built once for a batch of inBatchSize ids and reused for every batch.
		String stmtS=RowsProcessorUtil.getInPreStmt(inBatchSize, "SELECT * FROM " + dbSchema + type + "_sp WHERE r_object_id in(");
		String stmtR=RowsProcessorUtil.getInPreStmt(inBatchSize, "SELECT * FROM " + dbSchema + type + "_rp WHERE r_object_id in(");

		PreparedStatement preStmtS=tarConn.prepareStatement(stmtS);
		PreparedStatement preStmtR=null;
		// This try ensures that both statements are closed in the finally block, even when a
		// comparison throws.
		try {
		preStmtR=tarConn.prepareStatement(stmtR);
		
		RowsProcessorUtil rc = new RowsProcessorUtil(isExtract,type);
						
		// defaultRow is a field that compareRow reads through compRowMongoWithRdbms, so it must be
		// loaded here before any compare call; each type reads its own defaults_<type>.properties.
		defaultRow = new DefaultSet(PropertyUtility.findLoadPropertiesFile("defaults_" + type + ".properties"));
		
		
		// i is the 1-based slot in the current batch for the next id; compare marks that a batch
		// was just executed and its rows are ready.
		int i=1;
		boolean compare=false;
		
		// idMap maps source id to target id for the current batch, and rowsS and rowsR hold the DB
		// rows keyed by target id; compare clears all three after each batch.
		HashMap<String, String> idMap= new HashMap<String, String>();
 		HashMap<String, List<HashMap<String, String>>> rowsS=new HashMap<String,List<HashMap<String, String>>>();			
		HashMap<String, List<HashMap<String, String>>> rowsR=new HashMap<String,List<HashMap<String, String>>>();;		
		next: {	
			FindIterable<Document> loadIDsCur = null;	
			if(this.dRep.isFullCheck()){
				loadIDsCur = loadColl.find(typeDbo);
				for(MongoCursor<Document> cursor = loadIDsCur.iterator();cursor.hasNext();){
					Document doc = cursor.next();	
					// The count was taken before the scan, so this stops after countType documents
					// even if the cursor yields more.
					if(rowCount>=countType){
						 cursor.close();
						 break next;
					 }
					
					rc.setObjInPreStmt(doc, preStmtS, preStmtR, i,idMap);
					
					// With inBatchSize 50 and countType 120, batches execute when ids 50 and 100
					// are placed; i is reset to 0 and then incremented, so the next id goes into
					// slot 1.
					if(i%inBatchSize==0){
						rc.exePreStmt(inBatchSize,rowsS,rowsR, preStmtS, preStmtR);
						i=0;
						compare=true;
					}			
					i++;	
					rowCount ++;
					// After the last counted document, the leftover ids are executed using the
					// extra count argument: for 120 rows, ids 101..120 sit in slots 1..20, and i
					// is 21 when passed.
					if(rowCount>=countType){
						rc.exePreStmt(inBatchSize,rowsS,rowsR, preStmtS, preStmtR,i);
						compare=true;
					}
					
					// Comparing right after each execution keeps the maps to one batch at a time.
					if(compare){						
						errorCount=compare(idMap, rowsS, rowsR, srcTypeSp, srcTypeRp, errorList, type, errorCount);
						compare=false;
					}		
					if(rowCount%5000==0)
						LOGGER.info("Number of Rows Checked for Type: " + type +" :"+rowCount);
					}
				}
			
			else {	
				
				// Samples at most randomChkCount documents, never more than the type holds; with
				// countType 0 the loop does not run.
				long rowsToChk = Math.min(this.dRep.getRandomChkCount(), countType) ;
				
				i=1;
				for(int i1=0;i1<rowsToChk;i1++){
					// Each pick is independent, so the same document can be picked more than once.
					int random=new Random().nextInt((int) countType);
					loadIDsCur = loadColl.find(typeDbo).limit(1).skip(random);
					if(loadIDsCur.first()!=null){							
							Document doc = loadIDsCur.first();
							rc.setObjInPreStmt(doc, preStmtS, preStmtR, i,idMap);
							
							if(i%inBatchSize==0){
								rc.exePreStmt(inBatchSize,rowsS,rowsR, preStmtS, preStmtR);
								i=0;
								compare=true;
							}
							i++;
							rowCount ++;
							// The leftover ids are executed only on the final pick, with i passed
							// as in the full scan.
							if(i1+1>=rowsToChk){
								rc.exePreStmt(inBatchSize,rowsS,rowsR, preStmtS, preStmtR,i);
								compare=true;
							}
							
							if(compare){						
								errorCount=compare(idMap, rowsS, rowsR, srcTypeSp, srcTypeRp, errorList, type, errorCount);
								compare=false;
							}	
						}			
				}
			}
		}
		dce.setErrorCount(errorCount);
		
		// Messages are joined with a blank line after each; the result is an empty string when
		// there are no errors.
		StringBuilder sb=new StringBuilder();
		for(String s:errorList){
			sb.append(s);
			sb.append("\n\n");
		}
		dce.setErrList(sb.toString());
		// The entry is added to the caller's list even when the error count is 0.
		errTypes.add(dce);
				
		if(errorCount>0){
			return false;
		}
		return true;
		} finally {
			try {
				// The nested finally closes preStmtR even if closing preStmtS throws; preStmtR is
				// still null when its prepare failed.
				preStmtS.close();
			} finally {
				if(preStmtR!=null)
					preStmtR.close();
			}
		}
	}

	/**
	 * For each source/target id pair of the batch, this looks up the target's DB rows and adds the
	 * errors from compRowMongoWithRdbms to the running errorCount, which it returns. It then
	 * clears all three maps so that the next batch starts empty.
	 */
	public long compare(HashMap<String, String> idMap, HashMap<String, List<HashMap<String, String>>> rowsS, HashMap<String, List<HashMap<String, String>>> rowsR,
			MongoCollection<Document> srcTypeSp, MongoCollection<Document> srcTypeRp, List<String> errorList,String type, long errorCount) throws Exception{
		for(Map.Entry<String,String> entry:idMap.entrySet()){
			String srcObjId=entry.getKey();
			String tarObjId=entry.getValue();
			List<HashMap<String,String>> rowsRList;
			if(null==rowsR)
				rowsRList=null;
			else
				rowsRList=rowsR.get(tarObjId);
			errorCount+=compRowMongoWithRdbms(type,srcObjId,tarObjId,srcTypeSp,srcTypeRp,rowsS.get(tarObjId),rowsRList,errorList);
		}		
		
		rowsS.clear();
		rowsR.clear();
		idMap.clear();
		
		return errorCount;
	} 

	/**
	 * Returns the error count for one object. A missing single row counts one error on each side
	 * where it is missing. A differing single row counts one error however many fields differ.
	 * Repeating rows are checked for every type except the four listed below.
	 */
	long compRowMongoWithRdbms(String type, String srcObjId, String tarObjId, MongoCollection<Document> srcTypeSp,MongoCollection<Document> srcTypeRp,List<HashMap<String, String>> srcRowSD,List<HashMap<String, String>> srcRowRD,List<String> errorList) throws Exception {
		long errorCount = 0L;
		LOGGER.debug("Source object id is:"+srcObjId);
		
		Document srcRowSM = getRowFromMongo(srcObjId,srcTypeSp);
		if(srcRowSM==null){
			String error= "Object id:"+srcObjId+" was not found in MongoDB(Single)";
			errorList.add(error);
			LOGGER.error(error);
			errorCount++;
		}
			
		LOGGER.debug("Target object id is:"+tarObjId);
		
		if(srcRowSD==null){
			String error="Object id:"+tarObjId+" was not found in the DB(Single)";
			errorList.add(error);
			LOGGER.error(error);
			errorCount++;
		}
			
		if(srcRowSM!=null && srcRowSD!=null){
			// Only the first DB row from the single table is compared.
			boolean status=compareRow(srcRowSD.get(0),srcRowSM,errorList,defaultRow);
			if(!status){
				errorCount++;
			}
		}
			 
		
		// These types return after the single-row check, so their repeating rows are never
		// compared.
		if(type.equalsIgnoreCase("dm_relation")|| type.equalsIgnoreCase("dm_assembly") || type.equalsIgnoreCase("dmr_containment") || type.equalsIgnoreCase("dm_audittrail") ){
			return errorCount;
		} else{
					
			int srcRowCount=0;
			int tarRowCount=0;
			List<Document> srcRowRList=getRowsFromMongo(srcObjId,srcTypeRp);
			srcRowCount=srcRowRList.size();
			if(srcRowRList.size()==0){
				String error="Object id:"+srcObjId+" was not found in the MongoDB(Repeating) corresponding DB Object id:"+tarObjId;
				errorList.add(error);
				LOGGER.error(error);
				errorCount++;
			}
			
			if(srcRowRD!=null){
				
				for(int i=0;i<srcRowRList.size();i++){
					tarRowCount++;
					// Mongo row index i pairs with DB row i only when both lists have the same
					// size. DB row i is then matched to the Mongo row with the same i_position, so
					// row order need not agree.
					if(srcRowRD.size()==srcRowRList.size()){
					 HashMap<String,String> rsTar=srcRowRD.get(i);
								    	
					 
					 // i_position must be a numeric string on both sides, otherwise parseInt
					 // throws and the whole type check fails.
					 int ipos=Integer.parseInt(rsTar.get("i_position"));
					 boolean found=false;
					 Document sRow = null;
					 
					 // sRow keeps the last row tried, so it is the matching row only when found is
					 // set.
					 for(int j=0;j<srcRowRList.size();j++){
						 sRow = srcRowRList.get(j);
						 int iPosMon=Integer.parseInt((String)sRow.get("i_position"));
						 if(iPosMon == ipos){
							 found=true;
							 break;
						 }
							 
					 }
								 
					 if(found){
						 boolean status=compareRow(rsTar,sRow,errorList,defaultRow);
						 if(!status){
							errorCount++;
						 }
					 }
					 else {
						 String error="Mismatch Attribute(Repeating)- Object id:"+srcObjId+" attribute value for i_position:"+ipos+" not found in MongoDB, DB object id:"+tarObjId;
						 errorList.add(error);
						 LOGGER.error(error);
						 errorCount++;
					 }
												
					}else{
						String error="Object id:"+tarObjId+" row count mismatch. Row was not found in the DB(Repeating)";
						errorList.add(error);
						LOGGER.error(error);
						errorCount++;
						break;
					}											    
				}
				// With 3 Mongo rows and 2 DB rows, the size error is counted, and this count error
				// too, since tarRowCount is 1, giving 2 errors. With 1 Mongo row and 2 DB rows the
				// counts agree, so only the size error is counted.
				if(srcRowCount!=tarRowCount){
					String error="Mismatch Count(Repeating)- Object id:"+srcObjId+" row count value in MongoDB:"+srcRowCount+" and value in DB:"+srcRowRD.size()+" with object id:"+tarObjId;
					errorList.add(error);
					LOGGER.error(error);
					errorCount++;
				}									    
			} else {
				String error="Object id:"+tarObjId+" was not found in the DB(Repeating)";
				errorList.add(error);
				LOGGER.error(error);
				errorCount++;
			}
						
			return errorCount;
		}
	}
	
	/**
	 * Returns the first document with this r_object_id, or null when there is none.
	 */
	Document getRowFromMongo(String objId,MongoCollection<Document> collection){
		Document srcRow=null;
		
		BasicDBObject srcDbo = new BasicDBObject();
		srcDbo.put("r_object_id",objId);
		srcRow = collection.find(srcDbo).first();
		
		if(srcRow!=null) return srcRow;		
		
		return null;
	}
	
	/**
	 * Returns every document with this r_object_id; the list is empty, never null, when none
	 * match.
	 */
	List<Document> getRowsFromMongo(String objId,MongoCollection<Document> collection){
		List<Document> srcRowList=new ArrayList<Document>();
		
		BasicDBObject srcDbo = new BasicDBObject();
		srcDbo.put("r_object_id",objId);
		FindIterable<Document> srcIDCur = collection.find(srcDbo);
		for(MongoCursor<Document> cursor = srcIDCur.iterator();cursor.hasNext();){
			Document doc = cursor.next();	
			srcRowList.add(doc);
		}
		
		return srcRowList;
	}
	
	/**
	 * Checks every column of one DB row against the MongoDB document and returns false if any
	 * mismatch was found. It records each mismatch rather than stopping at the first one. Columns
	 * are looked up in the document in lowercase, and values are compared as trimmed strings.
	 */
	boolean compareRow(HashMap<String, String> rowMap, Document srcRow,List<String> errorList,DefaultSet defaultValues) throws Exception{
	
		boolean comStatus=true;		
		for(Map.Entry<String,String> entry : rowMap.entrySet()){
			
			String colName=entry.getKey();
			String tarColValue=entry.getValue();	
			
			// When not in extract mode, columns ending in _id and the five named columns are not
			// compared.
			if(isExtract==false){
				if(colName.toLowerCase().endsWith("_id") || colName.equalsIgnoreCase("format") || colName.equalsIgnoreCase("i_partition") 
						|| colName.equalsIgnoreCase("acl_domain") || colName.equalsIgnoreCase("i_format") 
						|| colName.equalsIgnoreCase("owner_name")){
					continue;
				}
			}
			
			// The MongoDB value is cast to String, so a non-string field throws
			// ClassCastException.
			String srcColValue=(String)srcRow.get(colName.toLowerCase());
			
			if(srcColValue==null && tarColValue==null){
				continue;
			}
			
			String error=null;
			
				// A missing MongoDB value is compared as the column's default, when it has one.
				if(srcColValue==null) {
					if(!defaultValues.containsKey(colName)){
						// tarColValue cannot be null here, because the both-null case has already
						// continued.
						error="Mismatch- Object id:"+(String)srcRow.get("r_object_id")+" Field:"+colName+" value in MongoDB:"+srcColValue+" and value in DB:"+tarColValue.trim()+" with object id:"+rowMap.get("r_object_id");
						errorList.add(error);
						LOGGER.error(error);
						comStatus=false;
						continue;
					}
					else {
						srcColValue = defaultValues.get(colName).toString();
					}
				}
				
				if(tarColValue==null){
					error="Mismatch- Object id:"+(String)srcRow.get("r_object_id")+" Field:"+colName+" value in MongoDB:"+srcColValue.trim()+" and value in DB:"+tarColValue+" with object id:"+rowMap.get("r_object_id");
					errorList.add(error);
					LOGGER.error(error);
					comStatus=false;	
					continue;
				}
								
				srcColValue = srcColValue.trim();
				tarColValue = tarColValue.trim();
				
				// Values that DateConstants.valueIsNull treats as null on both sides count as
				// equal.
				if(DateConstants.valueIsNull(srcColValue) && DateConstants.valueIsNull(tarColValue)){
					continue;
				}
					
				// "0" in MongoDB equals "0.0" in the DB for full_content_size only; "5" against
				// "5.0" is still a mismatch.
				if(colName.equalsIgnoreCase("full_content_size") && srcColValue.equals("0") && tarColValue.equals("0.0"))
					srcColValue = "0.0";
				
								
				// Comparison is exact and case-sensitive.
				if(!srcColValue.equals(tarColValue)){
					String error1="Mismatch- Object id:"+(String)srcRow.get("r_object_id")+" Field:"+colName+" in MongoDB:"+srcColValue+" does not match value in DB:"+tarColValue+" with object id:"+rowMap.get("r_object_id");
					errorList.add(error1);
					LOGGER.error(error1);
					comStatus=false;	
				} 
		}
		return comStatus;
	}
}
