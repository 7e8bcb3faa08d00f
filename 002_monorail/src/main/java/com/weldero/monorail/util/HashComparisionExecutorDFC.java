/*
 * Hashes the stored content of each document in a batch and records the result in MongoDB, as a
 * task run on an executor. call opens one repository session, then downloads each item to a
 * temporary file, hashes it, queues a write model and deletes the file. In source mode it queues
 * inserts keyed by ContentID. In target mode it queues updates that set the target hash on those
 * same records, so a source run must have written them first. The session is released before the
 * queued writes go out as one unordered bulk write.
 */
package com.weldero.monorail.util;

import com.documentum.com.DfClientX;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSessionManager;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.InputParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

public class HashComparisionExecutorDFC implements Callable<String>{
	private static final Logger lgr = Logger.getLogger(HashComparisionExecutorDFC.class);

	/**
	 * Write models gathered during call; mongoInsert sends them together and empties the list
	 * afterwards.
	 */
	private List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();
	private MongoCollection<Document> hashResultColl;
	private ArrayList<CopiedValues> payload;
	private InputParameters params;
	
	public HashComparisionExecutorDFC(ArrayList<CopiedValues> payload,InputParameters params, MongoCollection<Document> hashResultColl) {
		this.payload = payload;
		this.hashResultColl = hashResultColl;
		this.params = params;
		
	}
	@Override
	public String call() throws Exception {
		IDfSession session = null;
		try {
			String temp = System.getProperty("TEMP_LOC");
			session = connectToDctm();
			System.out.println("Total documents to process: "+payload.size());
			for(CopiedValues doc:payload) {
				try {
					System.out.println("Checking hash of the document: "+doc.getSysObjId());
					String fileHash = "";
					// The path is the TEMP_LOC directory followed by the mode and the content id
					// joined by a hyphen, so items with different content ids do not share a
					// temporary file.
					String path = temp+"/"+this.params.getMode()+"-"+doc.getObjId();
					System.out.println("Downloading document to: "+path);
					IDfSysObject sysObject = (IDfSysObject)session.getObject(new DfId(doc.getSysObjId()));
					sysObject.getFile(path);
					File file1 = new File(path);
					// If no file exists at the path, the hash becomes "NA" instead of an error,
					// and the file's length reads as 0.
					if(file1.exists()) {
						fileHash = ChecksumUtil.generateChecksum(path);
					} else {
						fileHash = "NA";
					}
					
					
					if(params.getMode().equals(InputParameters.SOURCE_MODE)) {
						Document loadDocument = new Document().append("ObjectID", doc.getSysObjId());
						loadDocument.append("ContentID", doc.getObjId());
						loadDocument.append("SourceHash", fileHash);
						loadDocument.append("ContentSize", doc.getCntSize());
						loadDocument.append("FileSize", file1.length());
						// File.length() returns 0 for an absent file, so a missing download only
						// matches a recorded content size of 0; a 1024-byte file with a content
						// size of 1024 gives true.
						loadDocument.append("FileSizeMatches", (file1.length() == doc.getCntSize())?true:false);
						this.writesLoad.add(new InsertOneModel<Document>(loadDocument));
					} else if(params.getMode().equals(InputParameters.TARGET_MODE)) {
						// The computed hash is compared with the item's getNewID value; equal
						// strings give "YES" and anything else gives "NO".
						String status = fileHash.equals(doc.getNewID())?"YES":"NO";
						Document loadDocument =new Document("TargetHash", fileHash)
								.append("IsHashSame", status);
						// The update matches on ContentID and does not upsert, so it changes
						// nothing unless a source-mode run already inserted that record.
						this.writesLoad.add(new UpdateOneModel<Document>(
								new Document("ContentID",doc.getObjId()),
								new Document("$set", loadDocument)));
					}
					deleteFiles(path);
				} catch (Exception e) {
					e.printStackTrace();
					lgr.error("Error during process of object: "+doc.getSysObjId()+": "+e.getMessage());
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			lgr.error("Error during processing, inside thread: "+e.getMessage());
			// Failures outside the per-item handler, such as a failed connection, are rethrown, so
			// this batch gets no bulk write.
			throw e;
		}
		finally {
			try {
				if(session != null) {
					System.out.println("Disconnecting Session!");
					// The session goes back to its session manager even when the loop failed.
					session.getSessionManager().release(session);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				lgr.error("Error during session disconnect");
			}
		}
		
		if(writesLoad.size() > 0) {
			mongoInsert();
		}
		return null;
	}
	
	private void deleteFiles(String filePath) {
		File downloadedFile = new File(filePath);
		if(downloadedFile.exists()) {
			downloadedFile.delete();
		}
		
	}
	private void mongoInsert() {
		this.hashResultColl.bulkWrite(this.writesLoad,new BulkWriteOptions().ordered(false));
		lgr.info("Documents Inserted in mongoDB - hash_result collection: "+writesLoad.size());
		this.writesLoad.clear();	
	}
	
	/**
	 * Builds a session manager, sets the login for the repository named in the parameters and
	 * returns a session from it; call releases that session in its finally block.
	 */
	private IDfSession connectToDctm() throws DfException {
		DfClientX clientx = new DfClientX();
		IDfClient client = clientx.getLocalClient();
		IDfSessionManager sessionMgr = client.newSessionManager();
		sessionMgr = client.newSessionManager();
		
		lgr.info( "Opening engine connection to Documentum..." );
		lgr.info("Docbase: " + params.getRepoName() + ", User: " + params.getRepoUser() );
        IDfLoginInfo li = new DfLoginInfo();
        li.setUser(params.getRepoUser());
        li.setPassword(params.getRepoPassword());
        sessionMgr.setIdentity(params.getRepoName(), li);
        return sessionMgr.getSession(params.getRepoName());
	}

}
