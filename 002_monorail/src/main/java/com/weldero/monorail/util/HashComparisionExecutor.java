/*
 * Compares one Centera clip's content with one S3 object. The clip's blob goes to a temp file and
 * is decompressed by ExecuteDecompress, the S3 object is downloaded to a second temp file,
 * ChecksumUtil hashes both, and a result document is inserted. The temp file names come from
 * contentID under tempPath, so tasks sharing a contentID use the same names. If either side yields
 * no file, no result is written and any file that was produced is deleted.
 */
package com.weldero.monorail.util;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;
import com.mongodb.client.MongoCollection;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.listener.AmazonS3UploadListener;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.Centera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.bson.Document;

public class HashComparisionExecutor implements Callable<String> {
	
	private static final Logger lgr = Logger.getLogger(HashComparisionExecutor.class);
	
	private String s3Location, clipID, tempPath;
	private AmazonS3 awss3;
	private Centera cent;
	/**
	 * Despite its name, this holds the collection results are inserted into; FileHashComparision
	 * passes "hash_result".
	 */
	private MongoCollection<Document> loadColl;
	private String contentID, decompressionExe;
	
	
	public HashComparisionExecutor(AmazonS3 awss3, Centera cent, String s3Location, String clipID, String tempPath,MongoCollection<Document> loadColl, String contentID,String decompressionExe){
		this.s3Location = s3Location;
		this.clipID = clipID;
		this.tempPath = tempPath;
		this.awss3=awss3;
		this.cent=cent;
		this.loadColl=loadColl;
		this.contentID=contentID;
		this.decompressionExe=decompressionExe;
	}

	@Override
	public String call() throws Exception {
		// The Centera side runs first. Its method throws only from closing tags or the clip, and
		// then the S3 download and the result are skipped.
		String centFilePath = downLoadCenteraFile();
		String awsFilePath = downloadAwsFile();
		if(centFilePath != null && awsFilePath != null){
			// Compute Hash value of both the file.
			String centHash = ChecksumUtil.generateChecksum(centFilePath);
			String awsHash = ChecksumUtil.generateChecksum(awsFilePath);
			// The match result is only logged here; the stored record is written after the temp
			// files are gone.
			lgr.info("Does Hash Value Matches for content - " + contentID + " : " + centHash.equals(awsHash));
			// delete the downloaded files.
			deleteFiles(centFilePath, awsFilePath);
			updateStatusInMongoDB(centHash, awsHash, centHash.equals(awsHash), contentID);
		} else {
			if(centFilePath != null) new File(centFilePath).delete();
			if(awsFilePath != null) new File(awsFilePath).delete();
		}
		return null;
	}

	private void updateStatusInMongoDB(String centHash, String awsHash, boolean equals, String contentID) {
		// A record is written only when both files were obtained, with status SUCCESS or FAILED.
		String status = (equals) ? "SUCCESS" : "FAILED";
		Document doc = new Document("contentID", contentID).append("sourcehash", centHash).append("targethash", awsHash).append("comparisionstatus", status);
		loadColl.insertOne(doc);
	}

	private void deleteFiles(String centFilePath, String awsFilePath) {
		File cenFile = new File(centFilePath);
		File awsFile = new File(awsFilePath);
		if(cenFile.exists())
			cenFile.delete();
		if(awsFile.exists())
			awsFile.delete();
	}

	private String downloadAwsFile() {
		String path = null;
		String bucket = awss3.getBucket();
		TransferManager manager = (TransferManager) awss3.getSession();
		CountDownLatch doneSignal = new CountDownLatch(1);
		try {
			// The file is named contentID-aws.dat in tempPath; an existing file with that name is
			// overwritten.
			path = tempPath + "/" + contentID + "-aws.dat";
			File tempFile = new File(path);
			// The listener goes with the request, so it is attached before the transfer starts.
			Download xfer = manager.download(new GetObjectRequest(bucket, s3Location).<GetObjectRequest>withGeneralProgressListener(
					new AmazonS3UploadListener(tempFile, bucket, null, doneSignal, null, false)), tempFile);
			// await returns only once doneSignal is counted down, which is left to the listener it
			// was handed to. A failed download or any exception yields null.
			doneSignal.await();
			// Any state other than Completed, such as Failed or Canceled, makes the method return
			// null.
			if (xfer.getState() != Transfer.TransferState.Completed)
				path = null;
		} catch (Exception e) {
			path = null;
			e.printStackTrace();
		}
		
		return path;
	}
	
	private String downLoadCenteraFile() throws FPLibraryException {
		FPPool sourceSession = cent.getSession();
		FPTag childTag = null;
		FPClip clip = null;
		FPTag vTopTag = null;
		FPTag firstChildTag = null;
		String path = null;
		String decompressedPath = null;
		try {
			clip = new FPClip(sourceSession, clipID, 1);
			vTopTag = clip.getTopTag();
			firstChildTag = vTopTag.getFirstChild();
			// The blob is read from the sibling of the top tag's first child. If there is no
			// sibling, nothing is written and the method returns null. If the top tag has no
			// children, getSibling throws and the catch also returns null.
			childTag = firstChildTag.getSibling();
			if (childTag != null) {
				path = tempPath + "/" + contentID + "-cent.dat";
				decompressedPath = tempPath + "/decompressed-" + contentID + "-cent.dat";
				// Creates tempPath if it is missing, so the output stream can open.
				new File(path).getParentFile().mkdirs();
				FileOutputStream outFile = new FileOutputStream(path);
				try {
					childTag.BlobRead(outFile);
				} finally {
					outFile.close();
					childTag.Close();
				}
				
				// Decompression writes to a second file, decompressed-contentID-cent.dat. Its path
				// is what the method returns.
				boolean isDecompressionSuccessful = ExecuteDecompress.decompress(this.decompressionExe, path, decompressedPath,0);
				if(!isDecompressionSuccessful)
					decompressedPath = null;
				// The compressed copy is deleted whether or not decompression succeeded, so only
				// the decompressed file is left.
				File downloadFIle = new File(path);
				if(downloadFIle.exists())
					downloadFIle.delete();
			}
		} catch (Exception exe){
			exe.printStackTrace();
			// Any failure in opening, reading or decompressing yields null, and call then writes
			// no result.
			decompressedPath = null;
		} finally {
			// Tags and clip are closed in reverse order of opening, also after an error. childTag
			// is closed right after its blob read.
			if (null != firstChildTag) firstChildTag.Close();
			if (null != vTopTag) vTopTag.Close();
			if (null != clip) clip.Close();
		}

		return decompressedPath;
	}

}
