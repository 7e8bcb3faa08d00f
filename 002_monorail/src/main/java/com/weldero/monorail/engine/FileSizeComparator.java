/*
 * Checks a payload batch against S3 by fetching each object's metadata under its new ID and
 * comparing the content length with the size recorded for the entry. Entries whose sizes differ,
 * or whose metadata lookup throws for any reason, are returned as failures. Nothing is written to
 * S3.
 */
package com.weldero.monorail.engine;

import com.amazonaws.services.s3.AmazonS3Client;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileSizeComparator {

	private static final Logger lgr = Logger.getLogger(FileSizeComparator.class);
	/**
	 * Set to the cast target on every call.
	 */
	AmazonS3 targetStorage;
	
	public List<CopiedValues> compareFileSize(IStorage targetStorage,ArrayList<CopyParams> payload, InputParameters params) {
		this.targetStorage = (AmazonS3)targetStorage;
		List<CopiedValues> failedFilesList = new ArrayList<CopiedValues>();
		
		String bucket = this.targetStorage.getBucket();
		AmazonS3Client client = this.targetStorage.getAWSCLinet();
		
		long startTime = System.currentTimeMillis();
		
		for(CopyParams cpyParams : payload) {
			try {
				long awsFileSize = client.getObjectMetadata(bucket, cpyParams.getNewID()).getContentLength();
				boolean isSizeSame = true;
				// A recorded size of 2048 against 2040 in S3 fails the entry. Equal sizes are
				// logged as YES and are not returned.
				if(awsFileSize != cpyParams.getSize()) {
					isSizeSame = false;
					failedFilesList.add(new CopiedValues(cpyParams.getContentObjectID(), cpyParams.getNewID(), cpyParams.getSysObjectID()));
				}
				lgr.info("Source file size: "+cpyParams.getSize()+", target file size: "+awsFileSize+". Is Matchting: "+((isSizeSame)?"YES":"NO"));
			}catch(Exception e) {
				// Any exception, including access or network errors, is logged as a missing object
				// and fails the entry.
				lgr.error("File: "+cpyParams.getNewID()+", Does not exist in S3, dmr_content ID is:  "+cpyParams.getContentObjectID(),e);
				failedFilesList.add(new CopiedValues(cpyParams.getContentObjectID(), cpyParams.getNewID(), cpyParams.getSysObjectID()));
			}
			
		}
		long end = System.currentTimeMillis();
		lgr.info("Compared " + payload.size() + " files, Failed count is " + failedFilesList.size() + " in " + (end-startTime) + " ms");
	
		return failedFilesList;
	}
}
