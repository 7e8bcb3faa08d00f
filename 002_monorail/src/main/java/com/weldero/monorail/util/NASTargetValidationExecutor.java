/*
 * Compares each object in a batch between a NAS source and an S3 target bucket and stores the
 * outcome in MongoDB, as an executor task. For each item, the source file is hashed where it lies.
 * The target object is downloaded to a temporary file, hashed and then deleted. A record holding
 * both paths, both hashes and a match flag is queued for that item. All queued records go out as
 * one unordered bulk insert after the loop.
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
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

public class NASTargetValidationExecutor implements Callable<String> {

	private static final Logger lgr = Logger.getLogger(NASTargetValidationExecutor.class);
	
	private List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();
	private MongoCollection<Document> hashResultColl;
	ArrayList<S3Metadata> payload;
	NAS sourceNAS;
	AmazonS3 targetAwss3;
	private InputParameters params;
	
	/**
	 * The storages must be a NAS and an AmazonS3 instance; any other IStorage implementation
	 * throws ClassCastException here.
	 */
	public NASTargetValidationExecutor(ArrayList<S3Metadata> payload, IStorage sourceawss3,IStorage targetawss3, MongoCollection<Document> hashResultColl,InputParameters params) {
		this.payload = payload;
		this.sourceNAS = (NAS)sourceawss3;
		this.targetAwss3 = (AmazonS3)targetawss3;
		this.hashResultColl = hashResultColl;
		this.params = params;
	}
	@Override
	public String call() throws Exception {
		AmazonS3Client s3ClientTarget =  this.targetAwss3.getAWSCLinet();
		lgr.info("Comparing source : "+this.sourceNAS.getNasPrefix()+" with target bucket: "+this.targetAwss3.getBucket());
		lgr.info("Total number of documents to compare: "+payload.size());
		for(S3Metadata value:payload) {
			String sourceHash = "NA";
			String targetHash = "NA";
			// This id serves only to name the temporary download.
			String targetObjId = getObjectId(value.getTargetPath());
			String srcFilePath = this.sourceNAS.getPath(value.getSourcePath(), value.getFormatId());
			String trgFilePath = this.targetAwss3.getTempPath()+"/trg-"+targetObjId;
			// Only S3 SDK exceptions and the IllegalArgumentException of a null target path are
			// caught here. When one occurs, the hash not yet computed
			// stays "NA" and a record is still written. Any other exception ends the whole call
			// before the bulk write.
			try {
				lgr.info("Source Path: "+srcFilePath);
				// The source is hashed in place through its NAS path and is never copied or
				// deleted here.
				sourceHash = this.calculateHashValue(srcFilePath);
				s3ClientTarget.getObject(new GetObjectRequest(this.targetAwss3.getBucket(), value.getTargetPath()), new File(trgFilePath));
				targetHash = this.calculateHashValue(trgFilePath);
			} catch (AmazonServiceException e) {
				e.printStackTrace();
			    lgr.error("Error during hash computation for the document: "+value.getTargetId()+"",e);
				
			} catch (SdkClientException | IllegalArgumentException e) {
				e.printStackTrace();
			    lgr.error("Error during hash computation for the document: "+value.getTargetId()+"",e);
				
			}
			// The temporary target file is removed after each item, including after a caught
			// failure.
			deleteTempObjects(trgFilePath);
			Document loadDocument = new Document().append("SourceId", value.getSourceId());
			loadDocument.append("SourcePath",value.getSourcePath());
			loadDocument.append("SourceHash",sourceHash);
			loadDocument.append("TargetId",value.getTargetId());
			loadDocument.append("TargetPath",value.getTargetPath());
			loadDocument.append("TargetHash", targetHash);
			// An "NA" hash (a file that was not read) never matches.
			loadDocument.append("IsMatching", !"NA".equals(sourceHash) && sourceHash.equals(targetHash));
			this.writesLoad.add(new InsertOneModel<Document>(loadDocument));
		}
		
		
		if(writesLoad.size() > 0) {
			mongoInsert();
		}
		return null;
	}
	
	private void deleteTempObjects(String trgPath) {
		File trgFile = new File(trgPath);
		if(trgFile.exists()) {
			trgFile.delete();
		}
	}
	
	/**
	 * Joins the path segments with nothing between them, so "a/b/c.pdf" gives "abc.pdf". A null or
	 * blank path gives null, and the temporary name then ends in "trg-null".
	 */
	private String getObjectId(String path) {
		if(path != null && path.trim().length() > 0) {
			return String.join("", path.split("/"));
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the checksum of an existing file, or "NA" when nothing is at the path, so a missing
	 * file never reaches ChecksumUtil.
	 */
	private String calculateHashValue(String path) {
		if(new File(path).exists()) {
			return ChecksumUtil.generateChecksum(path);
		}
		return "NA";
	}
	
	private void mongoInsert() {
		// Unordered, so later records are still attempted after one fails; the list is cleared
		// only when the write returns normally.
		this.hashResultColl.bulkWrite(this.writesLoad,new BulkWriteOptions().ordered(false));
		lgr.info("Documents Inserted in mongoDB - hash_result collection: "+writesLoad.size());
		this.writesLoad.clear();	
	}
}
