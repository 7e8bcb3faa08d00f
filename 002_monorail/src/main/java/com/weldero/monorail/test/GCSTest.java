package com.weldero.monorail.test;

import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * This class is created to test connection with GCS
 * using java code
 * Needs full set of Jar files 
 * lib\*
 */
public class GCSTest {

	/**
	 * Downloads one object from a bucket to a local file using a service account key. All inputs
	 * are fixed here, and any failure is only printed, so main still returns normally.
	 */
	public static void main(String[] args) {

		// Path to service account key.
		String pathToToken = "C:\\EMA\\keys\\service-account-key.json";

		// Project id where bucket is present
		String projectId = "<PROJECT_ID>";
		
		// Source URI source object
		String gcsPath = "208835/80/03/57/55.dat";
		
		// GCS Bucket name
		String bucket     = "ema_dctm";
		
		// Local path if target to be downloaded
		String targetPath = "C:\\EMA\\keys\\f1\\test.dat";
		
		try {
			
			// Using GoogleCredentials class
			Credentials credentials;
			try (FileInputStream keyStream = new FileInputStream(pathToToken)) {
				credentials = GoogleCredentials.fromStream(keyStream);
			}

			// Intializing storage service
			Storage storageService = StorageOptions.newBuilder()
					.setCredentials(credentials).setProjectId(projectId).build()
					.getService();
			try {
		
			// creating blob object
			BlobId blobId = BlobId.of(bucket, gcsPath);
			
			// Getting Blob object from source
			Blob blob = storageService.get(blobId);

			// downloading the object to local/target
			blob.downloadTo(Paths.get(targetPath));
			
			} finally {
				// closing service
				storageService.close();
			}
			
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}


}
