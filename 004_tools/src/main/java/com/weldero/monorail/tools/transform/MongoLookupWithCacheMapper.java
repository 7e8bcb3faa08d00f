/*
 * Enriches a document by looking up one row in a configured MongoDB collection and copying chosen
 * fields of that row into the document under target names. The lookup filter pairs each configured
 * parameter name with a value taken from the document or passed directly to a map overload. The
 * values are also joined into a key for an in-memory cache, so repeated keys skip the query. One
 * of the init overloads must run first to open the client, pick the collection, parse the parallel
 * name lists and index the parameter fields. A miss with no matching row writes the configured
 * defaults into the document and caches them as well.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.commons.EMAUIConstants;

import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MongoLookupWithCacheMapper extends AbstractPropertyValueMapper {

	public final Logger LOGGER = LogManager.getLogger(getClass());
	
	MongoClient m;
	DB db;
	/**
	 * Collection queried by every lookup; it comes from init, not from the DB passed to mapValue.
	 */
	DBCollection coll;
	/**
	 * _paramnames[i] is the field matched in the lookup collection and _paramvalues[i] the
	 * document field supplying its value; init requires equal lengths.
	 */
	String[] _paramnames = null;
	String[] _paramvalues = null;
	/**
	 * Parallel lists: row field _targetsources[i] is copied to document field _targets[i], or
	 * _defaults[i] is used when no row matches.
	 */
	String[] _targetsources = null;
	String[] _targets = null;
	String[] _defaults = null;
	/**
	 * Maps the joined parameter values to the target values in _targets order; mapValueEx only
	 * adds entries, so the cache grows with each distinct key.
	 */
	HashMap<String, String[]> resultCache = new HashMap<String, String[]>();
	
	@Override
	public void init (Properties props, String propertyPrefix) throws ValueMapperException {
		
        String connectionName = props.getProperty(propertyPrefix + ".mongoInfo");
        String mongoHost = props.getProperty("mongo." + connectionName + ".host");
        String mongoPort = props.getProperty("mongo." + connectionName + ".port");
        String mongoUsername = props.getProperty("mongo." + connectionName + ".username");
        // The password is decrypted here, before the try block; the String-based init overload
        // uses its password argument as given.
        String mongoPassword = EncryptionUtils.decryptPassword(props.getProperty("mongo." + connectionName + ".password"));

        try {

    		// An authenticated client is created when both username and password are present.
    		if ((mongoUsername != null) && (mongoPassword != null)) {
    			
                m = MongoDBUtil.getMongoClient(mongoHost, Integer.parseInt(mongoPort), mongoUsername, mongoPassword);

    		} else {
    			m = new MongoClient(mongoHost, Integer.parseInt(mongoPort));
    		}
            String dbName = props.getProperty(propertyPrefix + ".mongodb");
            db = m.getDB(dbName);
            String collName = props.getProperty(propertyPrefix + ".mongocollecton");
    		coll = db.getCollection(collName);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new ValueMapperException("Mongo Connection Info incomplete or incorrect!");
        }

        try {
        	// A missing property makes split throw NullPointerException, which the handler below
        	// turns into the generic ValueMapperException.
        	_paramnames = props.getProperty(propertyPrefix + ".paramnames").split(",");
        	_paramvalues = props.getProperty(propertyPrefix + ".paramvalues").split(",");
        	_targetsources = props.getProperty(propertyPrefix + ".targetsources").split(",");
        	_targets = props.getProperty(propertyPrefix + ".targetlist").split(",");
        	_defaults = props.getProperty(propertyPrefix + ".defaultValueslist").split(",");
        	// "NULL" in any letter case becomes a real null, so that target is set to null when no
        	// row matches.
        	for (int i=0; i < _defaults.length; i++) {
        		if (_defaults[i].equalsIgnoreCase("NULL")) _defaults[i] = null; 
        	}
    		// These mismatch exceptions are caught by the handler below and replaced by its
    		// generic message.
    		if (_paramnames.length != _paramvalues.length) {
    			throw new ValueMapperException ("Paramnames/values length mismatch");
    		}
    		if ((_targetsources.length != _targets.length) || (_targets.length != _defaults.length)) {
    			throw new ValueMapperException ("Targets/sources/defaults length mismatch");    			
    		}
    		createIndex();
        } catch (Exception e2) {
        	e2.printStackTrace();
        	throw new ValueMapperException ("MongoLookupMapper information incorrect or incomplete");
        }

	}
	
	/**
	 * Builds the client from explicit arguments; the password is passed on as given, without
	 * decryption.
	 */
	public void init (String host, String port, String username, String password, String dbname,
			String collname, String pnames, String pvalues, String targetsources, String targets, 
			String defaults) throws ValueMapperException {
        try {

    		if ((username != null) && (password != null)) {
    			
                m = MongoDBUtil.getMongoClient(host, Integer.parseInt(port), username, password);

    		} else {
    			m = new MongoClient(host, Integer.parseInt(port));
    		}
            db = m.getDB(dbname);
    		coll = db.getCollection(collname);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	throw new ValueMapperException("Mongo Connection Info incomplete or incorrect!");
        }

        try {
        	_paramnames = pnames.split(",");
        	_paramvalues = pvalues.split(",");
        	_targetsources = targetsources.split(",");
        	_targets = targets.split(",");
        	_defaults = defaults.split(",");
        	for (int i=0; i < _defaults.length; i++) {
        		if (_defaults[i].equalsIgnoreCase("NULL")) _defaults[i] = null; 
        	}
    		if (_paramnames.length != _paramvalues.length) {
    			throw new ValueMapperException ("Paramnames/values length mismatch");
    		}
    		if ((_targetsources.length != _targets.length) || (_targets.length != _defaults.length)) {
    			throw new ValueMapperException ("Targets/sources/defaults length mismatch");    			
    		}
    		createIndex();
        } catch (Exception e2) {
        	e2.printStackTrace();
        	throw new ValueMapperException ("MongoLookupMapper information incorrect or incomplete");
        }

	}
	
	/**
	 * Resolves a named connection from the central MongoDB's EMAUI_MONGO_CONNECTION collection,
	 * using the first matching document's host, port, user and password. If no document matches it
	 * throws, and the cursor is closed in finally either way.
	 */
	public void init (String conn, String dbname, String collname, String pnames, 
			String pvalues, String targetsources, String targets, String defaults) throws ValueMapperException {
		DBCollection col = StatusSingleton.getStatusSingletonObject().getCentralMongoDB().
				getCollection(EMAUIConstants.EMAUI_MONGO_CONNECTION);
		BasicDBObject query = new BasicDBObject(EMAUIConstants.CONNECTION_NAME, conn);
		DBCursor cur = col.find(query);
		try {
		if (cur.hasNext()) {
			BasicDBObject obj = (BasicDBObject)cur.next();
			init (obj.getString("mongoHost"), obj.getString("mongoPort"), obj.getString("mongoUsername"),
					obj.getString("mongoPassword"), dbname, collname, pnames, pvalues, targetsources,
					targets, defaults);
		} else {
			throw new ValueMapperException ("No Connection Name found with " + conn + " name.");
		}
		} finally {
			cur.close();
		}
	}
	/**
	 * Creates one ascending compound index over the parameter fields in list order; paramnames
	 * "a,b" give {a:1, b:1}, the fields every lookup filters on.
	 */
	private void createIndex() {
		BasicDBObject idx = new BasicDBObject();
		for (String fieldName : _paramnames) {
			idx.put(fieldName, 1);
		}
		coll.createIndex(idx);
		
	}
	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		return mapValueEx(db, dbo, propName, null);
	}
	/**
	 * Returns the original propName value unchanged, since results are written into dbo. Direct
	 * parameters, when given, take the place of the paramvalues fields of dbo, both in the cache
	 * key and in the query on a miss.
	 */
	private String mapValueEx(DB db, DBObject dbo, String propName, String[] directParams) throws ValueMapperException {
		// Returned unchanged; this method's output is the fields written into dbo.
		String currValue = (String)dbo.get(propName);
		
		try {
			// build the full list of parameter values to use as a key
        	StringBuffer paramList = new StringBuffer();
        	// Values are joined with "|": direct parameters "X" and "Y" give the key "X|Y". A null
        	// value is appended as the text "null".
        	if (directParams != null) {
        		int dpc = 0;
        		for (Object dp : directParams) {
        			if (dpc != 0) {
        				paramList.append("|");
        			}
        			dpc++;
            		paramList.append(dp);
            	}
        	} else {      	
	        	// Without direct parameters, the key uses the document's fields named in
	        	// _paramvalues, in that order.
	        	for (int ip=0; ip < _paramvalues.length; ip++) {
	        		if (ip != 0) {
		        		paramList.append("|");
	        		}
	        		paramList.append((String)dbo.get(_paramvalues[ip]));
	        	}
        	}
        	if (resultCache.containsKey(paramList.toString())) {
        		// cache hit
        		String[] valuesToSet = resultCache.get(paramList.toString());
				LOGGER.info("[MongoLookupWithCache] Cache hit for " + paramList.toString(), null, null);
				// Cached values are copied in _targets order, the same order they were stored in
				// on a miss.
				for (int iset=0; iset < _targets.length; iset++) {
					dbo.put(_targets[iset], valuesToSet[iset]);
				}
				
        	} else {
        		// cache miss - execute query
				LOGGER.info("[MongoLookupWithCache] No cache hit for " + paramList.toString() + ", executing query", null, null);

				BasicDBObject qry = new BasicDBObject();
	        	// Direct parameters are indexed by position here, so there must be at least as
	        	// many as _paramvalues; fewer raise ArrayIndexOutOfBoundsException, which is
	        	// wrapped below.
	        	for (int iv=0; iv < _paramvalues.length; iv++) {
	        		qry.append(_paramnames[iv], directParams != null ? directParams[iv] : dbo.get(_paramvalues[iv]));
	        	}
				LOGGER.debug("[MongoLookupWithCache] qry: " + qry, null, null);
				
				DBCursor curs = coll.find(qry);
				try {
				String[] valuesToCache = new String[_targets.length];
				// Only the first matching row is used; any further matches are ignored.
				if (curs.hasNext()) {
					LOGGER.debug("[MongoLookupWithCache] Results found", null, null);
					DBObject row = curs.next();
					for (int ix=0; ix < _targets.length; ix++) {
						// A non-String field raises ClassCastException, which the handler below
						// wraps.
						String thisValue = (String)row.get(_targetsources[ix]);
						valuesToCache[ix] = thisValue;						
						dbo.put (_targets[ix], thisValue); 
					}
					resultCache.put (paramList.toString(), valuesToCache);

				} else { // no rows returned:
					LOGGER.warn("[MongoLookupWithCache] returned no rows for object: " + dbo.get("r_object_id"), null, null);
					for (int ix=0; ix < _targets.length; ix++) {
						dbo.put (_targets[ix], _defaults[ix]); 
					}
					// The defaults array itself is cached, so later lookups with this key write
					// the defaults without querying again.
					resultCache.put (paramList.toString(), _defaults);
				}
				} finally {
					curs.close();
				}
        	}
			return currValue;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValueMapperException ("Error executing mongo lookup: " + e.getMessage());
		}
	}
	/**
	 * Uses "dummy" as the property name only to produce the return value, which is discarded; the
	 * lookup values come from the document's paramvalues fields.
	 */
	public void map (DB db, DBObject dbo) throws ValueMapperException {
		mapValueEx (db, dbo, "dummy", null);
	}
	/**
	 * This overload and the ones below take the lookup values directly, in _paramnames order,
	 * instead of reading them from the document.
	 */
	public void map (DB db, DBObject dbo, String param1) throws ValueMapperException {
		String[] directParams = {param1};
		mapValueEx (db, dbo, "dummy", directParams);
	}
	public void map (DB db, DBObject dbo, String param1, String param2) throws ValueMapperException {
		String[] directParams = {param1, param2};
		mapValueEx (db, dbo, "dummy", directParams);
	}
	public void map (DB db, DBObject dbo, String param1, String param2, String param3) throws ValueMapperException {
		String[] directParams = {param1, param2, param3};
		mapValueEx (db, dbo, "dummy", directParams);
	}
	public void map (DB db, DBObject dbo, String param1, String param2, String param3, String param4) throws ValueMapperException {
		String[] directParams = {param1, param2, param3, param4};
		mapValueEx (db, dbo, "dummy", directParams);
	}
	public void map (DB db, DBObject dbo, String param1, String param2, String param3, String param4, String param5) throws ValueMapperException {
		String[] directParams = {param1, param2, param3, param4, param5};
		mapValueEx (db, dbo, "dummy", directParams);
	}
	public void map (DB db, DBObject dbo, String param1, String param2, String param3, String param4, 
			String param5, String param6) throws ValueMapperException {
		String[] directParams = {param1, param2, param3, param4, param5, param6};
		mapValueEx (db, dbo, "dummy", directParams);
	}

}
