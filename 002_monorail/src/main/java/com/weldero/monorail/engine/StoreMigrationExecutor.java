package com.weldero.monorail.engine;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.UpdateManyModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.copy.ICopy;
import com.weldero.monorail.storage.IStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Class to migrate the extracted files files.
 * This class migrate the files from source to target storage.
 * Update the status in load collection after the files are migrated.
 */
public class StoreMigrationExecutor implements Callable<String> {

	private static final Logger lgr = Logger.getLogger(StoreMigrationExecutor.class);

	/** {@code IStorage} is the storage from which the file needs to transfered . */
	private IStorage sourceStorage;

	/** {@code IStorage} is the storage to which the file needs to be transfered. */
	private IStorage targetStorage;

	/** List of files to be migrated. */
	private ArrayList<CopyParams> payload;

	/** ICopy {ICopy.html} is the interface defining methods for copy. */
	private ICopy copyObj;

	/**
	 * Contains the input parameter values.
	 */
	private InputParameters params;

	/** {@code MongoCollection<Document>} Load mongo DB collection */
	private MongoCollection<Document> loadColl;

	/** List to hold the updated WriteModel.  */
	List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();

	/** Constant for Encrypting the ID if property set. */
	private static final String ENCRYPT_ID = "encrypt.id";

	/** Constructor to initialize the parameters required for migrating the file.  
	 * @param sourceStorage Source storage from which file to be migrated.
	 * @param targetStorage Target storage to which file to be migrated.
	 * @param payload List to hold the list of files to be migrated.
	 * @param params Contains the input parameter values.
	 * @param loadColl MongoDB Load collection.
	 **/
	public StoreMigrationExecutor(IStorage sourceStorage,
			IStorage targetStorage, ArrayList<CopyParams> payload,
			InputParameters params, MongoCollection<Document> loadColl) {
		this.sourceStorage = sourceStorage;
		this.targetStorage = targetStorage;
		this.payload = payload;
		this.params = params;
		this.loadColl = loadColl;
	}

	/**
	 * call method will be executed by the thread when executed.This method will
	 * create the ICopy object for the migration of files.
	 * And update the status in the MongoDB "Load" collection after the files are migrated.
	 * 
	 * @return always {@code null}.
	 */
	@Override
	public String call() {
		try {
			// The copy class name is built from both storage types. For example, source "NAS" and
			// target "AMAZONS3" load com.weldero.monorail.copy.CopyNASToAMAZONS3, which must
			// exist and have a no-arg constructor.
			copyObj = (ICopy) Class.forName(
					"com.weldero.monorail.copy.Copy"
							+ sourceStorage.getStorageType()
							+ "To"
							+ targetStorage.getStorageType())
							.newInstance();
			List<CopiedValues> failedFilesList = copyObj.copy(sourceStorage,
					targetStorage, payload, params);
			
			// In restart mode the successful files are marked "extracted". Otherwise only failures
			// are written, as "failed", where there is a load collection (full mode has none).
			// getMode() must not be null.
			if (params.getMode().equals("restart")) {
				updateStatusAfterRestart(failedFilesList);
			} else if (failedFilesList != null && failedFilesList.size() > 0 && loadColl != null) {
				// update failed status [Select only failed and update in Mongo DB]
				updateStatusinMongoDB(failedFilesList, "failed");
			}
		} catch (Exception e) {
			// Any exception, including a missing copy class, is logged, the payload is marked
			// "failed" where there is a load collection, and the task fails its Future.
			e.printStackTrace();
			lgr.error("Error in Thread: " + e.getMessage());
			if (loadColl != null && !"restart".equals(params.getMode())) {
				try {
					List<CopiedValues> allFiles = new ArrayList<CopiedValues>();
					for (CopyParams file : payload) {
						allFiles.add(new CopiedValues(file.getContentObjectID(), file.getNewID(), file.getSysObjectID()));
					}
					writesLoad.clear();
					updateStatusinMongoDB(allFiles, "failed");
				} catch (Exception ex) {
					lgr.error("Error marking files failed: " + ex.getMessage());
				}
			}
			throw new IllegalStateException("Store migration failed", e);
		}
		return null;
	}

	/** Updates the status of the file in MongoDB load collection as after restart all the file copy attempted again.
	 * We get the list for failed files from the copy operation. 
	 * Iterate over all the files, if the file is not present in failed list then update the status (extracted in mongoDB) .
	 * @param failedFilesList List to hold the failed files which gets generated after copy operation.
	 */
	private void updateStatusAfterRestart(List<CopiedValues> failedFilesList) {
		if (failedFilesList != null) {
			// if Failed file list count is same as total files then no need of update as all the file failed.
			if (failedFilesList.size() == payload.size()) {
				return;
			} else {
				List<CopiedValues> copiedFileList = new ArrayList<CopiedValues>();
				// identify which files are not in failedfiles list 
				for (CopyParams file : payload) {
					// Each payload file is scanned against the whole failed list, so the cost
					// grows with payload size times failure count.
					if (!isFaileCopyFailed(file, failedFilesList)) {
						copiedFileList.add(new CopiedValues(file.getContentObjectID(), file.getNewID(), file.getSysObjectID()));
					}
				}
				if (copiedFileList.size() > 0) {
					updateStatusinMongoDB(copiedFileList, "extracted");
				}
			}
		}
	}

	/**
	 * Method checks whether the copied file is in failed files list 
	 * or has been successfully copied during restart Scenario.
	 * @param file CopyParams to hold the file data for file copied.
	 * @param failedFilesList List to hold the files whose copy has been failed.
	 * @return {@code boolean} true if the file is in the failed files list.
	 */
	private boolean isFaileCopyFailed(CopyParams file, List<CopiedValues> failedFilesList) {
		if (failedFilesList != null && failedFilesList.size() > 0) {
			for (CopiedValues failedFile : failedFilesList) {
				// A file counts as failed only if both its new ID and its content object ID match.
				// getNewID() must be non-null on every failed entry.
				if (failedFile.getNewID().equals(file.getNewID()) && failedFile.getObjId().equals(file.getContentObjectID())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Update the status in the load collection in batches.
	 * Does nothing if the passed list is null or empty.
	 * @param failedFilesList List of files whose status needs to be updated.
	 * @param status Status in which the file's status need to be updated in load collection
	 */
	private void updateStatusinMongoDB(List<CopiedValues> failedFilesList, String status) {
		if (failedFilesList != null && failedFilesList.size() > 0) {
			for (CopiedValues obj : failedFilesList) {
				// The filter matches ID1 against the object ID after encrypt(). The encrypt.id
				// setting must therefore be the same as when the load documents were written.
				// UpdateManyModel changes every document with that ID.
				writesLoad.add(new UpdateManyModel<Document>(new Document(
						"ID1", encrypt(obj.getObjId())), new Document(
								"$set", new Document("status", status))));
				// The pending writes are flushed each time they reach batchSize. For example, with
				// a batch size of 500 and 1200 files, writes go out as 500 and 500 here, then 200
				// after the loop.
				if (writesLoad.size() >= params.getBatchSize()) {
					lgr.info("Updating status in mongodb for " + writesLoad.size() + " records");
					mongoInsert();
				}
			}
			if (writesLoad.size() > 0) {
				mongoInsert();
			}
		}
	}

	/**
	 * Update the MongoDB after every batch completion
	 */
	private void mongoInsert() {
		// Unordered, so one failing update does not stop the others in the batch. writesLoad is an
		// instance field, so one executor must not run on several threads at once.
		loadColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));
		lgr.info("Documents updated in mongoDB: " + writesLoad.size());
		writesLoad.clear();
	}

	/**
	 * Method to encrypt the ID based on the property encrypt.id
	 * @param string ID to be encrypted
	 * @return {@code String} Encrypted ID
	 */
	private String encrypt(String string) {
		// Encryption is on by default. Only an explicit "false" (any case) disables it; a missing
		// property still encrypts.
		if ("FALSE".equalsIgnoreCase(System.getProperty(ENCRYPT_ID))) {
			return string;
		} else {
			return EncryptionUtils.encrypt(string);
		}
	}
}
