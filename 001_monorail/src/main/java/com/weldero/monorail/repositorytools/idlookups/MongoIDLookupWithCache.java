/*
 * Maps between old and new IDs by querying MongoDB collections named in numbered properties, with
 * caching handled by the parent lookup class. init first opens one client per configured server,
 * then binds each source to a collection on one of those servers, along with its two field names.
 * The uncached lookups try the sources in configuration order and return the first match. deinit
 * closes the clients that init opened, so init must run before any lookup.
 */
package com.weldero.monorail.repositorytools.idlookups;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Lookup of newID/oldID pairs using MongoDB and a local cache
public class MongoIDLookupWithCache extends AbstractCachedIDLookup
{
  //Note: The different elements of the following lists matter together
  ArrayList<Mongo> mList = new ArrayList<Mongo>();
  /**
   * These three lists grow together, one entry per source, so index i in each describes the same
   * source. mList is indexed by server number instead.
   */
  ArrayList<DBCollection> collList = new ArrayList<DBCollection>();
  ArrayList<String> oldFieldNames = new ArrayList<String>();
  ArrayList<String> newFieldNames = new ArrayList<String>();


  public static final String MONGO_SERVER_COUNT = "mongo.count";
  public static final String MONGO_PREFIX = "mongo";
  /**
   * Per-server keys are built as prefix.index.key, for example mongo.0.host and mongo.0.port for
   * server 0.
   */
  public static final String MONGO_HOST = "host";
  public static final String MONGO_PORT = "port";
  public static final String MONGO_USERNAME = "username";
  public static final String MONGO_PASSWORD = "password";

  public static final String SOURCE_COUNT = "source.count";
  public static final String SOURCE_PREFIX = "source";
  public static final String SOURCE_DBCOLLECTION = "dbcollection";
  /**
   * Source keys follow the same pattern, for example source.1.dbcollection and source.1.mongo.
   */
  public static final String SOURCE_FIELDS = "fields"; //comma-delimited
  public static final String SOURCE_MONGO = "mongo";
  Logger logger = LogManager.getLogger(this.getClass());

  //Initialize mongos and then collections
  //Lookups will be sequential through the collections until a match is found
  @Override
  public void init(Properties properties)
  {
    super.init(properties);

    int mongoCount = Integer.parseInt(properties.getProperty(MONGO_SERVER_COUNT));

    for(int i = 0;i<mongoCount;i++)
    {
      String host = properties.getProperty(MONGO_PREFIX+"."+i+"."+MONGO_HOST);
      int port = Integer.parseInt(properties.getProperty(MONGO_PREFIX+"."+i+"."+MONGO_PORT));
      String username = properties.getProperty(MONGO_PREFIX+"."+i+"."+MONGO_USERNAME);
      String password = EncryptionUtils.decryptPassword(properties.getProperty(MONGO_PREFIX+"."+i+ "."+MONGO_PASSWORD));
      try
      {
        ServerAddress mServer = new ServerAddress(host, port);
        Mongo mongo;
        if (username != null)
        {
          // The credential is authenticated against the admin database, whatever database the
          // sources later use.
          MongoCredential credential = MongoCredential.createCredential(username, "admin", password.toCharArray());
          mongo = new MongoClient(mServer, Arrays.asList(credential));
        }
        else
        {
          mongo = new MongoClient(mServer);
        }
        logger.info("Connected to Mongo: " + host + " as " + username);
        mList.add(mongo);
      }
      catch(Exception e)
      {
        logger.error("Error connecting to Mongo: " + host + " as " + username, e);
        // The null keeps later servers at their configured positions, so a source's mongo index
        // still selects the right client. deinit skips these entries.
        mList.add(null); //Place holder for the server we failed on
      }
    }

    int sourceCount = Integer.parseInt(properties.getProperty(SOURCE_COUNT));

    for(int i = 0;i<sourceCount;i++)
    {
      String dbCollection= properties.getProperty(SOURCE_PREFIX+"."+i+"."+SOURCE_DBCOLLECTION);
      String db;
      String coll;
      // The string is split at its first dot. "crm.ids" gives database crm and collection ids,
      // "a.b.c" gives database a and collection b.c, and "crm" alone gives database crm and
      // collection load.
      int dotIndex = dbCollection.indexOf(".");
      if(dotIndex==-1)//Default to the load collection
      {
        db = dbCollection;
        coll = "load";
      }
      else
      {
        db = dbCollection.substring(0, dotIndex);
        coll = dbCollection.substring(dotIndex + 1);
      }
      // This value is a server number, used as an index into mList.
      int mIndex=Integer.parseInt(properties.getProperty(SOURCE_PREFIX+"."+i+"."+SOURCE_MONGO));

      collList.add(mList.get(mIndex).getDB(db).getCollection(coll));

      String fields= properties.getProperty(SOURCE_PREFIX+"."+i+"."+SOURCE_FIELDS);
      String oldIDField="objId";
      String newIDField="newId";
      // "legacyId,currentId" sets the old field to legacyId and the new field to currentId. A
      // missing value or one with no comma keeps the defaults objId and newId.
      if(fields!=null)
      {
        int commaIndex = fields.indexOf(",");
        if (commaIndex != -1)
        {
          oldIDField = fields.substring(0, commaIndex);
          newIDField = fields.substring(commaIndex + 1);
        }
      }
      oldFieldNames.add(oldIDField);
      newFieldNames.add(newIDField);
    }
  }

  //Return the first id found for the oldID to be matched
  @Override
  public String getNewIDForOldIDWithoutCache(String oldID)
  {
    for(int i=0;i<collList.size();i++)
    {
      // The first source that returns a non-null value wins, so configuration order sets the
      // priority among sources.
      String lookupID = lookupID(collList.get(i), oldFieldNames.get(i), newFieldNames.get(i), oldID);
      if(lookupID!=null)
      {
        return lookupID;
      }
    }
    return null;
  }

  //Return the first id found for the newID to be matched
  @Override
  public String getOldIDForNewIDWithoutCache(String newID)
  {
    for(int i=0;i<collList.size();i++)
    {
      // The field names are passed in swapped order, so the query matches the new field and
      // returns the old one.
      String lookupID = lookupID(collList.get(i), newFieldNames.get(i), oldFieldNames.get(i), newID);
      if(lookupID!=null)
      {
        return lookupID;
      }
    }
    return null;
  }

  /**
   * Finds documents whose first-named field equals id, projects only the second field, and reads
   * it from the first document returned. It returns null when no document matches or the field is
   * absent.
   */
  public String lookupID(DBCollection collection, String oldFieldName, String newFieldName, String id)
  {
    DBObject select = new BasicDBObject(oldFieldName, id);
    DBObject fieldlist = new BasicDBObject(newFieldName,1);
    String foundID=null;
    DBCursor cursor = collection.find(select, fieldlist);
    try
    {
      if(cursor.hasNext())
      {
        foundID = (String) cursor.next().get(newFieldName);
      }
    }
    finally
    {
      // Closing in finally releases the cursor even when reading or casting the result throws.
      cursor.close();
    }
    return foundID;
  }

  //Close the Mongo clients that init opened
  @Override
  public void deinit()
  {
    super.deinit();
    for(Mongo mongo : mList)
    {
      if(mongo!=null)
      {
        mongo.close();
      }
    }
  }

  @Override
  public String getNotFoundMessage(String id,boolean bNewForOld)
  {
    // A true flag means the lookup went from old ID to new ID.
    if(bNewForOld)
    {
      return "No match found for oldID="+id+" in MongoDB";
    }
    else
    {
      return "No match found for newID="+id+" in MongoDB";
    }
  }
}
