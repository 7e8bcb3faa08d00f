/*
 * Copies document content between two Documentum repositories for the objects whose file sizes
 * were found not to match. It selects records with FileSizeMatches false from the MongoDB
 * collection hash_result_dfc. In source mode it downloads each object's content to
 * TEMP_LOC/objectID. In target mode it uploads that file onto the object with the same ID and
 * saves it. The source run must therefore finish first and use the same TEMP_LOC.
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
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.InputParameters;

import java.io.File;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.bson.Document;

public class UpdateDocumentsDFC extends InputParameters{

	private static final Logger lgr = Logger
			.getLogger(UpdateDocumentsDFC.class);
	
	private MongoDatabase _mdb = null;
	MongoCollection<Document> hashResultColl = null;
	
	/**
	 * Parsing here fills the mode and connection settings that run and the two connection helpers
	 * read later.
	 */
	public UpdateDocumentsDFC(String args[]) {
		super.parseParameter(args);
	}

	public static void main(String[] args) {
		UpdateDocumentsDFC fileCopier = new UpdateDocumentsDFC(args);
		fileCopier.run();
	}

	public void run() {
		IDfSession session = null;
		try {
			// Both modes build the same file path from this folder and the object ID, so that is
			// what links the two passes.
			String temp = System.getProperty("TEMP_LOC");
			if (temp == null) {
				throw new IllegalStateException("System property TEMP_LOC is not set");
			}
			
			initMongoDb();
			
			session = connectToDctm();
			
			// Disabling the cursor timeout stops the server from dropping the cursor while slow
			// content transfers run between batches.
			FindIterable<Document> docs = hashResultColl.find(new Document("FileSizeMatches", false)).noCursorTimeout(true);
			MongoCursor<Document> cursor = docs.iterator();
			
			while(cursor.hasNext()) {
				Document doc = cursor.next();
				// Failures are caught per document, so one bad object is logged and the loop
				// continues with the next record.
				try {
					String objID = doc.getString("ObjectID");
					
					IDfSysObject sysObject = (IDfSysObject)session.getObject(new DfId(objID));
					
					String path = temp +"/"+objID;
					if (getMode().equals(SOURCE_MODE)) {
						lgr.info("Downloading content of Object: "+objID);
						sysObject.getFile(path);
					} else if (getMode().equals(TARGET_MODE)) {
						File file = new File(path);
						if(file.exists()) {
							lgr.info("Updating the object: " + objID + " in target.");
							// The object is refreshed from the repository before its content is
							// replaced and saved.
							sysObject.fetch(null);
							sysObject.setFile(path);
							sysObject.save();
						} else {
							lgr.error("File is not available at this path: "+path);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					lgr.error("Error during processing of document: " + doc.getString("ObjectID") + "", e);
				}
			}
		} catch (Exception e) {
			lgr.error("Error during processing: ", e);
			// Setup or cursor failures end the run, but the finally block still releases the
			// session first.
			throw new RuntimeException(e);
		} finally {
			try {
				if (session != null)
					session.getSessionManager().release(session);
			} catch (Exception e) {
				lgr.error("Error during diconnecting session: ", e);
			}
		}

	}
	
	private void initMongoDb() throws UnknownHostException{
		// The stored password is decrypted before it is passed to the client factory.
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(getMongoHost(),
				getMongoPort(), getMongoUser(), decryptPassword(getMongoPassword()));
		_mdb = _mongoClient.getDatabase(getMongoDB());
		hashResultColl = _mdb.getCollection("hash_result_dfc");
	}
	
	private IDfSession connectToDctm() throws DfException {
		DfClientX clientx = new DfClientX();
		IDfClient client = clientx.getLocalClient();
		IDfSessionManager sessionMgr = client.newSessionManager();
		sessionMgr = client.newSessionManager();

		lgr.info("Opening engine connection to Documentum...");
		lgr.info("Docbase: " + getRepoName() + ", User: " + getRepoUser());
		IDfLoginInfo li = new DfLoginInfo();
		li.setUser(getRepoUser());
		li.setPassword(getRepoPassword());
		// The identity is registered under the repository name, so getSession can log in with
		// these credentials.
		sessionMgr.setIdentity(getRepoName(), li);
		return sessionMgr.getSession(getRepoName());
	}
}
