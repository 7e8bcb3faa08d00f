/*
 * Exports the load records whose status equals the copy status parameter to FailuresExtract.csv in
 * the working directory. run first opens the "load" collection through initMongoDb, using
 * connection settings that the inherited parseParameter reads in the constructor. It then streams
 * the matching documents, decrypts their two stored IDs, and keeps every row in memory before
 * writing the header and all rows in one call. Any failure is logged and ends the export, and the
 * elapsed time is logged either way.
 */
package com.weldero.monorail.util;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.opencsv.CSVWriter;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.InputParameters;

import java.io.FileWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.Document;

public class ExportFailuresUtil extends InputParameters{

	private static final Logger lgr = Logger.getLogger(ExportFailuresUtil.class);
	private MongoDatabase _mdb              = null;
	MongoCollection<Document> loadColl = null;



	public ExportFailuresUtil(String[] args)
	{
		parseParameter(args);
	}

	public static void main(String[] args) {
		ExportFailuresUtil exportFailures = new ExportFailuresUtil(args);
		exportFailures.run();
  	}

	/**
	 * Run extract tool
	 */
	public void run()
	{
		long startTime = System.currentTimeMillis();

        try
        {

        	initMongoDb();

        	// noCursorTimeout stops the server from closing an idle cursor during a long export,
        	// so the try-with-resources below must close it.
        	FindIterable<Document> docs = loadColl.find(new Document("status", getCopyStatus())).noCursorTimeout(true);

    		try (CSVWriter writer = new CSVWriter(new FileWriter("FailuresExtract.csv"))) {
    		List<String[]> list = new ArrayList<String[]>();
    		list.add(new String[] {"ObjectID", "ContentID", "Format"});
    		try (MongoCursor<Document> cursor = docs.iterator()) {
    		while (cursor.hasNext()) {
    			Document doc = cursor.next();
    			// The ObjectID column comes from ID2 and the ContentID column from ID1, both
    			// decrypted, while format is stored in plain text.
    			String arr[] = new String[]{ decrypt(doc.getString("ID2")), decrypt(doc.getString("ID1")), doc.getString("format")};
    			list.add(arr);
            }
    		}

    		writer.writeAll(list);
    		}

        }
        catch (Exception e)
        {
        	e.printStackTrace();
          	lgr.error("Error during export",e);
        }

        long endTime = System.currentTimeMillis();
        lgr.info("Final complete: "+(endTime-startTime)+"ms");



	}



	private void initMongoDb()
			throws UnknownHostException {
		// The MongoDB password parameter is kept encrypted and is decrypted here just before
		// connecting.
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(getMongoHost(), getMongoPort(), getMongoUser(), decryptPassword(getMongoPassword()));
		_mdb = _mongoClient.getDatabase(getMongoDB());
		loadColl = _mdb.getCollection("load");
	}

	private String decrypt(String string) {
		return EncryptionUtils.decrypt(string);
	}
}
