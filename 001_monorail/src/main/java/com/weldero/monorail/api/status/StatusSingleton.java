/*
 * Records a batch run's progress in the MongoDB "status_details" collection. Each batch name has
 * one document whose "steps" array holds each step's status, start and end times, host name and a
 * "moreInfo" list of timestamped messages. The first call to the three-argument
 * getStatusSingletonObject builds the only instance: it either appends a new step to the batch's
 * existing document or inserts a new document. After that, every factory call returns that
 * instance. The update methods write to the current step by array index stepId - 1. The clear
 * methods read the last step's moreInfo, filter it in memory and set it back.
 */
package com.weldero.monorail.api.status;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.weldero.monorail.commons.EMAUIConstants;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;

public class StatusSingleton {

	private static final Logger LOGGER = LogManager.getLogger(StatusSingleton.class);
	/**
	 * Set once by the three-argument factory and never reset, so a later call with other arguments
	 * still returns the first batch's instance.
	 */
	private static  StatusSingleton obj=null;
	private DBCollection mongoCollection=null;
	private DB db=null;
	/**
	 * The _id of this batch's document; every later update and read selects by it.
	 */
	private Object id=null;
	/**
	 * One-based id of the step this process added. Updates use index stepId - 1, which matches
	 * only while step ids run 1, 2, 3 in array order.
	 */
	private int stepId=0;
	private String STATUS_DETAILS = "status_details";
	public static String BATCH_NAME = "batchName";
	private String STEPS = "steps";
	
	private StatusSingleton(DB db, String batchName, String step) {
		this.db = db;
		mongoCollection = db.getCollection(STATUS_DETAILS);
		// Falls back to "localhost" when the host lookup throws; the value becomes the new step's
		// hostName.
		String hostname = "localhost";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch(Exception exe) {
			LOGGER.warn("Not able to resolve hostname");
		}
		BasicDBObject searchQuery = new BasicDBObject().append(BATCH_NAME, batchName);
		DBCursor cur = mongoCollection.find(searchQuery);
		// Existing batch: only the first matching document is used, and its steps list must be
		// non-empty. The last stepId is stored as an int but read through getString, which returns
		// its string form. For example, a last step of 2 makes this step 3, which lands at index
		// 2. The whole steps array is then rewritten with $set.
		if(cur.hasNext()) {
			BasicDBObject status = (BasicDBObject) cur.next();
			id = status.get("_id");
			ArrayList<BasicDBObject> steps = (ArrayList<BasicDBObject>)status.get(STEPS);
			BasicDBObject lastStep = steps.get(steps.size()-1);
			int stepID = Integer.parseInt(lastStep.getString("stepId"));
			stepId = stepID + 1;
			BasicDBObject currentStep = createStepObj(hostname, step, stepID + 1);
			steps.add(currentStep);
			BasicDBObject updatedDoc = new BasicDBObject().append(STEPS, steps);
			mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
			
			
		}
		else {
			// New batch: the _id is generated here so that later updates can use it without
			// reading the document back. The batch then starts at step 1.
			id = new ObjectId();
			BasicDBObject mongoObj = new BasicDBObject().append("_id", id);
			mongoObj.append(BATCH_NAME, batchName);
			ArrayList<BasicDBObject> steps = new ArrayList<BasicDBObject>();
			stepId = 1;
			BasicDBObject step1 = createStepObj(hostname, step, 1);
			steps.add(step1);
			mongoObj.append(STEPS, steps);
			mongoCollection.insert(mongoObj);
		}
	}
	
	/**
	 * Builds a step in "Running" state with an empty stepEnd and a first moreInfo entry "Starting
	 * the <stepName>"; it only builds the object and writes nothing to the database.
	 */
	public BasicDBObject createStepObj(String hostname, String stepName,int stepID) {
		BasicDBObject step = new BasicDBObject();
		step.append("stepId",stepID);
		step.append("stepName", stepName);
		step.append("stepStatus", "Running");
		step.append("stepStart", new Date());
		step.append("stepEnd", "");
		step.append("hostName", hostname);
		ArrayList<BasicDBObject> moreInfo = new ArrayList<BasicDBObject>();
		BasicDBObject info = new BasicDBObject().append("timestamp", new Date());
		info.append("info", "Starting the "+stepName);
		moreInfo.add(info);	
		step.append("moreInfo",moreInfo);
		return step;
	}
	
	/**
	 * The arguments take effect only on the first call; after that they are ignored.
	 */
	public static StatusSingleton getStatusSingletonObject(DB db, String batchName, String step)  {
		
		if(obj==null){
			obj = new StatusSingleton(db, batchName, step);
		}
		return obj;
	}

	/**
	 * Returns null until the three-argument overload has run.
	 */
	public static StatusSingleton getStatusSingletonObject()  {
		return obj;
	}

	/**
	 * Sets the status through a positional path, so stepId 3 writes "steps.2.stepStatus". An Error
	 * or Complete status also stamps stepEnd. The info message is then appended by a second,
	 * separate update.
	 */
	public synchronized void updateStatus(String status, String info) {
		BasicDBObject updatedDoc = new BasicDBObject();
		BasicDBObject searchQuery = new BasicDBObject("_id",id);
		if(status.equalsIgnoreCase(EMAUIConstants.STATUS_ERROR) || status.equalsIgnoreCase(EMAUIConstants.STATUS_COMPLETE)) {
			updatedDoc.append("steps."+(stepId-1)+".stepEnd", new Date());
		}
		updatedDoc.append("steps."+(stepId-1)+".stepStatus", status);
		mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
		updateStatus(info);
	
	}
	
	public synchronized void updateStatus(String info) {
		BasicDBObject searchQuery = new BasicDBObject("_id",id);
		// $addToSet skips the entry only if an entry with the same timestamp and text already
		// exists in that step's moreInfo.
		mongoCollection.update(searchQuery, new BasicDBObject("$addToSet", new BasicDBObject("steps."+(stepId-1)+".moreInfo", new BasicDBObject("timestamp", new Date()).append("info", info))));
	}

	/**
	 * Works like updateStatus, but it changes stepStatus only while the document's last step still
	 * reads Running, so an already finished status is kept. stepEnd is still stamped for Error or
	 * Complete, and info is always appended. The loop runs at most once, because _id is unique.
	 */
	public synchronized void checkAndUpdateStatus(String status, String info) {
		DBCursor cur = mongoCollection.find(new BasicDBObject("_id",id));
		while(cur.hasNext()) {
			BasicDBObject doc = (BasicDBObject) cur.next();
			ArrayList<BasicDBObject> steps = (ArrayList<BasicDBObject>)doc.get("steps");
			BasicDBObject statusObject = steps.get(steps.size()-1);
			String currentStatus = statusObject.getString("stepStatus");
			BasicDBObject updatedDoc = new BasicDBObject();
			BasicDBObject searchQuery = new BasicDBObject("_id",id);
			if(status.equalsIgnoreCase(EMAUIConstants.STATUS_ERROR) || status.equalsIgnoreCase(EMAUIConstants.STATUS_COMPLETE)) {
				updatedDoc.append("steps."+(stepId-1)+".stepEnd", new Date());
			}
			if(currentStatus.equalsIgnoreCase(EMAUIConstants.STATUS_RUNNING)) {
				updatedDoc.append("steps."+(stepId-1)+".stepStatus", status);
			}
			mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
			updateStatus(info);
		}	
	}
	
	/**
	 * Removes every "submitted for ingestion" message. It reads the last step's moreInfo but
	 * writes the result to index stepId - 1. The type argument is not used.
	 */
	public synchronized void clearIngestMessage(String type) {
		BasicDBObject searchQuery = new BasicDBObject("_id",id);
		DBCursor cur = mongoCollection.find(searchQuery);
		if(cur.hasNext()) {
			BasicDBObject status = (BasicDBObject) cur.next();
			ArrayList<BasicDBObject> steps = (ArrayList<BasicDBObject>)status.get(STEPS);
			ArrayList<BasicDBObject> moreInfo = (ArrayList<BasicDBObject>)steps.get(steps.size()-1).get("moreInfo");
			// Walking backwards keeps the indexes not yet visited valid while elements are
			// removed.
			for(int i = moreInfo.size()-1; i >= 0; i--) {
				BasicDBObject info = moreInfo.get(i);
				if(info.get("info") != null && info.getString("info").contains("submitted for ingestion")) {
					moreInfo.remove(i);
				}
			}

			BasicDBObject updatedDoc = new BasicDBObject();
			updatedDoc.append("steps."+(stepId-1)+".moreInfo", moreInfo);
			mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
		}
	}
	
	/**
	 * With b false, removes messages containing "<type>_sp count extracted" or "<type>_rp count
	 * extracted"; for example, type "doc" matches "doc_sp count extracted". With b true, the work
	 * goes to clearExtractMessageEx.
	 */
	public synchronized void clearExtractMessage(String type, boolean b) {
		if(b == false) {
			BasicDBObject searchQuery = new BasicDBObject("_id",id);
			DBCursor cur = mongoCollection.find(searchQuery);
			if(cur.hasNext()) {
				BasicDBObject status = (BasicDBObject) cur.next();
				ArrayList<BasicDBObject> steps = (ArrayList<BasicDBObject>)status.get(STEPS);
				ArrayList<BasicDBObject> moreInfo = (ArrayList<BasicDBObject>)steps.get(steps.size()-1).get("moreInfo");
				for(int i = moreInfo.size()-1; i >= 0; i--) {
					BasicDBObject info = moreInfo.get(i);
					if(info.get("info") != null && ( info.getString("info").contains(type+"_rp count extracted") || info.getString("info").contains(type+"_sp count extracted") ) ) {
						moreInfo.remove(i);
					}
				}

				BasicDBObject updatedDoc = new BasicDBObject();
				updatedDoc.append("steps."+(stepId-1)+".moreInfo", moreInfo);
				mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
			}
		}
		else{
			clearExtractMessageEx(type);
		}
	}

	public synchronized void clearExtractMessageEx(String type) {
		
		// The two lists pair by position, so a case-insensitive step name picks its object type;
		// for example, "extractRpAcl" is index 3 and gives "dm_acl_rp". Type values not in the
		// list do nothing.
		List<String> stepName = Arrays.asList("extractspcontent", "extractrpcontent", "extractspacl","extractrpacl");
		List<String> objType = Arrays.asList("dmr_content_sp", "dmr_content_rp", "dm_acl_sp","dm_acl_rp");
		if(stepName.contains(type.toLowerCase())){
			BasicDBObject searchQuery = new BasicDBObject("_id",id);
			DBCursor cur = mongoCollection.find(searchQuery);
			if(cur.hasNext()) {
				BasicDBObject status = (BasicDBObject) cur.next();
				ArrayList<BasicDBObject> steps = (ArrayList<BasicDBObject>)status.get(STEPS);
				ArrayList<BasicDBObject> moreInfo = (ArrayList<BasicDBObject>)steps.get(steps.size()-1).get("moreInfo");
				for(int i = moreInfo.size()-1; i >= 0; i--) {
					BasicDBObject info = moreInfo.get(i);
					if(info.get("info") != null && ( info.getString("info").contains(objType.get(stepName.indexOf(type.toLowerCase()))+" count extracted")) ) {
						moreInfo.remove(i);
					}
				}

				BasicDBObject updatedDoc = new BasicDBObject();
				updatedDoc.append("steps."+(stepId-1)+".moreInfo", moreInfo);
				mongoCollection.update(searchQuery,  new BasicDBObject("$set", updatedDoc));
			}
			// The completion message is appended even when no document matched the _id.
			updateStatus("Extraction completed for "+objType.get(stepName.indexOf(type.toLowerCase())));
		}
	}
	
	/**
	 * Returns the DB passed to the first factory call.
	 */
	public DB getCentralMongoDB(){
		return db;
	}
}
