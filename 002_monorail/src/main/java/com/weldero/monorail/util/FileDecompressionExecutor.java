/*
 * Runs one batch of decompression as a Callable task. call hands the payload to DecompressFiles,
 * which downloads, decompresses and re-uploads each file and returns the ones that failed. Each
 * failed record in the load collection is then set to "decompressionfailed". These updates are
 * queued and sent as unordered bulk writes in chunks of the configured batch size, and whatever
 * remains is flushed at the end. call always returns null, so its result carries nothing.
 */
package com.weldero.monorail.util;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * 
 * Decompress and upload files into S3
 * Receives list of files decompresses and uploads into S3
 *
 */
public class FileDecompressionExecutor implements Callable<String>{
	private static final Logger lgr = Logger.getLogger(FileDecompressionExecutor.class);
    private AmazonS3 awss3;
    private ArrayList<CopyParams> payload;
    private String decompressExePath;
    private InputParameters params;
    private MongoCollection<Document> loadColl;
    private MongoCollection<Document> downloadedColl;
    private MongoCollection<Document> updatedColl;
    

    /**
     * Holds the pending updates shared by updateStatusinMongoDB and mongoInsert. mongoInsert
     * empties it after each bulk write, so a chunk is never sent twice.
     */
    private List<WriteModel<Document>> writesLoad = new ArrayList<>();

    public FileDecompressionExecutor(
		AmazonS3 awss3, ArrayList<CopyParams> payload,
		String decompressExe, MongoCollection<Document> coll, InputParameters params, MongoCollection<Document> downloadedColl, MongoCollection<Document> updatedColl) {

		this.awss3 = awss3;
		this.params = params;
		this.payload = payload;
		this.decompressExePath = decompressExe;
		this.loadColl = coll;
		this.downloadedColl = downloadedColl;
		this.updatedColl = updatedColl;
    }

    @Override
    public String call() throws Exception {

    	// Decompressing file
    	DecompressFiles dcFiles = new DecompressFiles(decompressExePath, awss3, downloadedColl, updatedColl);
        // This call blocks until every upload started for the payload has finished, because
        // decompressFiles waits on its latch before returning.
        List<CopyParams> failedFilesList = dcFiles.decompressFiles(payload);

        // Updating failures in Mongodb
        if(failedFilesList != null && failedFilesList.size() > 0) {
        	updateStatusinMongoDB(failedFilesList);
        }

		return null;
    }


    /**
     * Updates status in Mongodb for failed files
     * @param failedFilesList
     */
	private void updateStatusinMongoDB(List<CopyParams> failedFilesList) {
		if(failedFilesList != null && failedFilesList.size() > 0) {

			for(CopyParams obj:failedFilesList){
				// Records are matched on ID1, which holds the encrypted content object ID, so the
				// ID is encrypted here the same way before matching.
				this.writesLoad.add(new UpdateOneModel<>(
					new Document("ID1",encrypt(obj.getContentObjectID())),
					new Document("$set",new Document("status","decompressionfailed"))
				));

				
				// With a batch size of 500 and 1200 failures, writes of 500 and 500 are sent here,
				// and the remaining 200 are flushed after the loop.
				if(this.writesLoad.size()>=params.getBatchSize()){    					
					lgr.info("Updating status in mongodb for "+this.writesLoad.size()+" records");
					mongoInsert();
				}
			}

			
			if(this.writesLoad.size()>0){
				mongoInsert();
			}
		}
	}


	private void mongoInsert() {
		// Because the write is unordered, the other updates in the chunk still run after one of
		// them fails.
		this.loadColl.bulkWrite(this.writesLoad,new BulkWriteOptions().ordered(false));
		lgr.info("Documents updated in mongoDB: "+this.writesLoad.size());
		// Reset write operations in local copy
		this.writesLoad.clear();
	}
	
	private String encrypt(String string) {
		return EncryptionUtils.encrypt(string);
	}

}
