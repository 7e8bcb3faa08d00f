/*
 * Builds a MongoDB client for a single server. When a user is given, the password argument first
 * goes through EncryptionUtils.decryptPassword, and a SCRAM-SHA-1 credential is created against
 * the "admin" database. Otherwise the client is created without credentials. Both overloads call
 * getServerAddressList and return null if that call throws.
 */
package com.weldero.monorail.api.util;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Arrays;

public class MongoDBUtil {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static MongoClient getMongoClient(String mongoHost, int mongoPort, String mongoUser, String mongoPassword){
		ServerAddress mServer = new ServerAddress(mongoHost, mongoPort);
		MongoClient _mongoClient = null;
		if(mongoUser != null){ 
			mongoPassword = EncryptionUtils.decryptPassword(mongoPassword);
			MongoCredential credential = MongoCredential.createScramSha1Credential(mongoUser, "admin", mongoPassword.toCharArray());
			_mongoClient = new MongoClient(mServer, credential, 
			     MongoClientOptions.builder().sslEnabled(true).build());
		}
		else
			_mongoClient = new MongoClient(mServer);

		try {
			_mongoClient.getServerAddressList();
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return _mongoClient;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" , "deprecation"})
	public static MongoClient getMongoClient(String mongoHost, int mongoPort, String mongoUser, String mongoPassword, int socketTimeout){
		ServerAddress mServer = new ServerAddress(mongoHost, mongoPort);
		MongoClient _mongoClient = null;
		if(mongoUser != null){ 
			mongoPassword = EncryptionUtils.decryptPassword(mongoPassword);
			MongoCredential credential = MongoCredential.createScramSha1Credential(mongoUser, "admin", mongoPassword.toCharArray());
			_mongoClient = new MongoClient(mServer, Arrays.asList(credential),
                    MongoClientOptions.builder().socketTimeout(socketTimeout).build());
		}
		else
			_mongoClient = new MongoClient(mServer);

		try {
			_mongoClient.getServerAddressList();
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return _mongoClient;
	}

}
