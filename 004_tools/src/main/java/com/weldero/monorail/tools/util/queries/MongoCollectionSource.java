/*
 * Streams documents of one MongoDB collection through a cursor, handing each out as a Map. Every
 * init overload ends in the four-argument DB version, which opens the cursor on all documents or
 * on those matching whereClause. The host-based overloads build their own authenticated client and
 * record it so close shuts it; with a caller-supplied DB, close only closes the cursor.
 */
package com.weldero.monorail.tools.util.queries;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Arrays;
import java.util.Map;

public class MongoCollectionSource extends AbstractQuerySource
	{
	Mongo m;
	/**
	 * Set only when this class built the client, so close never shuts a client the caller owns.
	 */
	private Mongo ownedClient;
	DB mongoDB;
	DBCollection coll;
	String field;
	DBCursor cursor;
	
	public void init(String mongoHost, int mongoPort, String mongoUsername, String mongoPassword, String mongoDBName, String mongoCollection, String field) throws Exception
		{
		init(mongoHost, mongoPort, mongoUsername, mongoPassword, mongoDBName, mongoCollection, field, null);
		}

	public void init(DB mongoDB, String mongoCollection, String field) throws Exception
		{
		init(mongoDB, mongoCollection, field, null);
		}

	
	public void init(String mongoHost, int mongoPort, String mongoUsername, String mongoPassword, String mongoDBName, String mongoCollection, String field, DBObject whereClause) throws Exception
		{
		ServerAddress mServer = new ServerAddress(mongoHost, mongoPort);
		// Credentials are checked against the admin database, whatever mongoDBName is.
		MongoCredential credential = MongoCredential.createCredential(mongoUsername, "admin", mongoPassword.toCharArray());   					
		Mongo m = new MongoClient(mServer, Arrays.asList(credential));
		DB mongoDB = m.getDB(mongoDBName);
		this.ownedClient = m;
		init(mongoDB,  mongoCollection,  field,  whereClause);
		}

	
	public void init(DB mongoDB, String mongoCollection, String field, DBObject whereClause) throws Exception
		{
		this.mongoDB = mongoDB;
		this.m = mongoDB.getMongo(); 			

		coll = mongoDB.getCollection(mongoCollection);
		if(whereClause == null)
			{
			cursor = coll.find();
			}
		else 
			{
			cursor = coll.find(whereClause);
			}
		this.field = field;
		}

	
	@Override
	public boolean hasNext()
	    {
	    return cursor.hasNext();
	    }

	@Override
	public Map next()
	    {
		// At the end this returns null instead of letting the cursor throw.
		if(hasNext())
			{
			return cursor.next().toMap();
			}
		else
			{
			return null;
			}
	    }


	@Override
	public void close()
		{
		if (cursor != null)
			{
			cursor.close();
			}
		if (ownedClient != null)
			{
			ownedClient.close();
			// Cleared so a second close does not close the client again.
			ownedClient = null;
			}
		}
		
	}
