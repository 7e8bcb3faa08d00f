/*
 * Checks a batch of object paths that are expected at the same key in a source and a target
 * bucket. For each path it downloads both objects to temp files, checksums them, deletes the files
 * and records the path, both hashes and a match flag. The records are inserted into hash_result
 * together in one unordered bulk write at the end of the batch. Unlike S3TargetValidationExecutor,
 * its documents carry S3Path and no SourceId, so they are left out of S3TargetDataValidator's
 * reports.
 */
package com.weldero.monorail.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.common.S3ValidationValues;
import com.weldero.monorail.storage.AmazonS3;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

public class S3ValidationExecutor implements Callable<String>{

	private static final Logger lgr = Logger.getLogger(S3ValidationExecutor.class);
	
	ArrayList<S3ValidationValues> payload = null;
	AmazonS3 sourceAwss3, targetAwss3 =  null;
	private MongoCollection<Document> hashResultColl;
	private InputParameters params;
	/**
	 * Pending inserts for this batch only; mongoInsert empties the list after a successful write.
	 */
	private  List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();

	
	/**
	 * The storages are typed as AmazonS3 here, so no cast is needed.
	 */
	public S3ValidationExecutor(ArrayList<S3ValidationValues> payload,AmazonS3 sourceawss3, AmazonS3 targetawss3,MongoCollection<Document> hashResultColl ,InputParameters params) {
		this.payload   = payload;
		this.sourceAwss3 = sourceawss3;
		this.targetAwss3 = targetawss3;
		this.hashResultColl = hashResultColl;
		this.params = params;
	}

	@Override
	public String call() throws Exception {
		AmazonS3Client s3ClientSource = sourceAwss3.getAWSCLinet();
		AmazonS3Client s3ClientTarget = targetAwss3.getAWSCLinet();
		
		lgr.info("Comparing source bucket: " + sourceAwss3.getBucket() + " with target bucket: "+targetAwss3.getBucket());
		lgr.info("Total number of documents to compare: " + payload.size());
		
		for (S3ValidationValues value : payload)
		{
			String sourceHash = "NA";
			String targetHash = "NA";
			
			// Both temp files are derived from the one path and a random token. The src- and trg- prefixes keep them
			// apart in a shared temp directory.
			String objId = getObjectId(value.getPath());
			// When the path is null or blank, objId is null and the token ends in "-null"; those
			// names are still passed to the delete step, where no file exists.
			String tmpId = UUID.randomUUID().toString() + "-" + objId;
			
			String srcPath = sourceAwss3.getTempPath()+"/src-"+tmpId;
			String trgPath = targetAwss3.getTempPath()+"/trg-"+tmpId;
			
			try {
				// A null or blank path skips both downloads, so the record is written with "NA"
				// hashes and IsMatching false.
				if (objId != null) {
					//Source Object
					s3ClientSource.getObject(new GetObjectRequest(sourceAwss3.getBucket(), value.getPath()), new File(srcPath));				
					sourceHash = calculateHashValue(srcPath);
					
					//Target Object
					s3ClientTarget.getObject(new GetObjectRequest(targetAwss3.getBucket(), value.getPath()), new File(trgPath));
					// The target is fetched only if the source download and checksum did not
					// throw; otherwise targetHash stays "NA".
					targetHash = calculateHashValue(trgPath) ; 
				}
				
			} catch (AmazonServiceException e) {
				e.printStackTrace();
				lgr.error("Error during hash computation for the document: " + value.getPath()+"", e);
			} catch (SdkClientException e) {
				e.printStackTrace();
				lgr.error("Error during hash computation for the document: " + value.getPath()+"", e);
			}
	
			//delete temp files
			deleteTempObjects(srcPath,trgPath);
		
			Document loadDocument = new Document().append("S3Path", value.getPath());
			loadDocument.append("SourceHash", sourceHash);
			loadDocument.append("TargetHash", targetHash);
			// A match is plain string equality of the two checksum strings; an "NA" hash (never
			// computed) never matches.
			loadDocument.append("IsMatching", !"NA".equals(sourceHash) && sourceHash.equals(targetHash));
			writesLoad.add(new InsertOneModel<Document>(loadDocument));
		}
		// An empty payload produces no bulk write.
		if (writesLoad.size() > 0) {
			mongoInsert();
		}
		return null;
	}
	
	/**
	 * Delete temp object from temp path 
	 * @param srcPath
	 * @param trgPath
	 */
	private void deleteTempObjects(String srcPath, String trgPath) {
		
		File srcFile = new File(srcPath);
		File trgFile = new File(trgPath);
		
		if(srcFile.exists()){
			srcFile.delete();
		}
			
		if(trgFile.exists()){
			trgFile.delete();
		}
	}

	/**
	 * Generates the checksum of the file at the given path
	 * @param path
	 * @return
	 */
	private String calculateHashValue(String path) {
		File hashCP = new File(path);
		String hash = "NA";
		// A missing file, for example after a failed download, yields "NA" rather than an
		// exception from the checksum call.
		if (hashCP.exists()) {
			return ChecksumUtil.generateChecksum(path);
		}
		return hash;
	}

	/*
	 * Returns the Object ID 
	 */
	private String getObjectId(String path) {
		// "docs/2/x.txt" becomes "docs2x.txt". A path made only of slashes, such as "/", splits to
		// no parts and gives "", not null, so its download is still attempted.
		if ((path != null) && (path.trim().length() > 0))
			return String.join("" , path.split("/"));
		else
			return null;
	}

	private void mongoInsert() {
		// Unordered, so one rejected insert does not stop the others. If the write throws, the
		// list is not cleared and the exception leaves call.
		hashResultColl.bulkWrite(writesLoad ,new BulkWriteOptions().ordered(false));
		lgr.info("Documents Inserted in mongoDB - hash_result collection: " + writesLoad.size());
		writesLoad.clear();
	}

	

}
