/*
 * Checks one batch of migrated objects by downloading each source and target object from its
 * bucket into a temp file, checksumming both files and comparing the two values. Each record
 * produces one result document with both IDs, paths and hashes plus a match flag, even when a
 * download fails. The documents are collected in memory and inserted into the hash_result
 * collection in one unordered bulk write after the whole batch is processed. Temp files are
 * removed after each record whether or not the downloads succeeded.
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
import com.weldero.monorail.common.S3Metadata;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

public class S3TargetValidationExecutor implements Callable<String> {

	private static final Logger lgr = Logger.getLogger(S3TargetValidationExecutor.class);
	ArrayList<S3Metadata> payload = null;
	AmazonS3 sourceAwss3, targetAwss3 =  null;
	private MongoCollection<Document> hashResultColl;
	private InputParameters params;
	/**
	 * Each instance has its own write list, so concurrent batch tasks never share pending writes.
	 */
	private  List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();

	public S3TargetValidationExecutor(
			ArrayList<S3Metadata> payload, IStorage sourceawss3, IStorage targetawss3,MongoCollection<Document> hashResultColl ,InputParameters params) {
		this.payload   = payload;
		// The casts fail with ClassCastException at construction if either storage is not an
		// AmazonS3.
		this.sourceAwss3 = (AmazonS3) sourceawss3;
		this.targetAwss3 = (AmazonS3) targetawss3;
		this.hashResultColl = hashResultColl;
		this.params = params;
	}


	@Override
	public String call() throws Exception {
		AmazonS3Client s3ClientSource = sourceAwss3.getAWSCLinet();
		AmazonS3Client s3ClientTarget = targetAwss3.getAWSCLinet();

		lgr.info("Comparing source bucket: " + sourceAwss3.getBucket() + " with target bucket: "+targetAwss3.getBucket());
		lgr.info("Total number of documents to compare: " + payload.size());

		for (S3Metadata value : payload) {
			String sourceHash = "NA";
			String targetHash = "NA";
			
			// Temp file names are a random token and the object paths with the slashes removed; for example,
			// "a/b/c.pdf" becomes "<token>-abc.pdf". A null or blank path becomes "null" in the file name.
			String sourceObjId = getObjectId(value.getSourcePath());
			String targetObjId = getObjectId(value.getTargetPath());
			// A fresh token for each record keeps temp files from concurrent tasks and repeated
			// paths apart.
			String tmpId = UUID.randomUUID().toString() + "-";
			
			String srcFilePath = sourceAwss3.getTempPath()+"/src-"+tmpId+sourceObjId;
			String trgFilePath = targetAwss3.getTempPath()+"/trg-"+tmpId+targetObjId;
			// If the source download fails, the target is not fetched and its hash stays "NA".
			// Exceptions other than these three propagate out of call, and the batch's collected
			// writes are lost.
			try {
				//Source Object
				s3ClientSource.getObject(
						new GetObjectRequest(sourceAwss3.getBucket(), value.getSourcePath()),
						new File(srcFilePath));			
				sourceHash = calculateHashValue(srcFilePath);
				
				//Target Object
				s3ClientTarget.getObject(
						new GetObjectRequest(targetAwss3.getBucket(), value.getTargetPath()),
						new File(trgFilePath));	
				targetHash = calculateHashValue(trgFilePath);

			} catch (AmazonServiceException e) {
				e.printStackTrace();
				lgr.error("Error during hash computation for the document: " + value.getTargetId() +"", e);
			} catch (SdkClientException | IllegalArgumentException e) {
				e.printStackTrace();
				lgr.error("Error during hash computation for the document: " + value.getTargetId()+"", e);
			}
			//delete temp files
			deleteTempObjects(srcFilePath,trgFilePath);
			// A result document is built even after a failed download, carrying "NA" for any hash
			// that was not computed.
			Document loadDocument = new Document().append(
					"SourceId", value.getSourceId());
			loadDocument.append("SourcePath", value.getSourcePath());
			loadDocument.append("SourceHash", sourceHash);
			loadDocument.append("TargetId", value.getTargetId());
			loadDocument.append("TargetPath", value.getTargetPath());
			loadDocument.append("TargetHash", targetHash);
			// When the source download fails, both hashes stay "NA" and are equal, yet the record
			// is still written as not matching.
			loadDocument.append("IsMatching", !"NA".equals(sourceHash) && sourceHash.equals(targetHash));
			writesLoad.add(new InsertOneModel<Document>(loadDocument));
		}
		// A batch that produced no records skips the bulk write.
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

	/*
	 * Returns the Object ID 
	 */
	private String getObjectId(String path) {
		if ((path != null) && (path.trim().length() > 0))
			return String.join("" , path.split("/"));
		else
			return null;
	}
	
	/**
	 * Generates the checksum of the file at the given path
	 * @param path
	 * @return
	 */
	private String calculateHashValue(String path) {
		File hashCP = new File(path);
		String hash = "NA";
		// The file is absent when the download failed before writing it, which gives "NA" instead
		// of an exception from the checksum call.
		if (hashCP.exists()) {
			return ChecksumUtil.generateChecksum(path);
		}
		return hash;
	}

	private void mongoInsert() {
		// With ordered(false), the server keeps inserting past a failed document. The list is
		// cleared only after the write returns, and a thrown error propagates out of call.
		hashResultColl.bulkWrite(writesLoad ,new BulkWriteOptions().ordered(false));
		lgr.info("Documents Inserted in mongoDB - hash_result collection: " + writesLoad.size());
		writesLoad.clear();
	}
	
}
