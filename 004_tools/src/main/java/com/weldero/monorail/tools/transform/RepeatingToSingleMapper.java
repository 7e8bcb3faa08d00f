/*
 * Collapses an object's per-position values into one field of a target document, matched by
 * r_object_id. The init methods set the source collection (old type name plus "_rp") and the
 * target collection (new type name plus "_sp"). mapValue and the parameterised map act only on the
 * row whose i_position is "-1". In simple mode they copy that row's value. In merge mode they read
 * all the object's rows from the source collection, join the non-null values, truncate to a
 * maximum length and set the result. Before its first write, each instance tries once to create an
 * r_object_id index on the target collections.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RepeatingToSingleMapper extends AbstractPropertyValueMapper  {
   public final Logger					LOGGER=LogManager.getLogger(getClass());
   public static final String SIMPLE_STR="simple";
   public static final String MERGE_STR="merge";
   static final int					MODE_SIMPLE=1;
   static final int					MODE_MERGE=2;
   
   /**
    * Stays 0 until init(Properties, String) sets it; any value other than MODE_SIMPLE, including
    * 0, sends mapValue down the merge branch.
    */
   int mode=0;
   /**
    * Defaults to ","; configuration overrides it only in merge mode.
    */
   String separator=",";
   String targetField;
   /**
    * The default Integer.MAX_VALUE means merged values are never truncated unless max_length is
    * configured.
    */
   int maxLength=Integer.MAX_VALUE;
   /**
    * May hold a comma-separated list; then writes go to the collection named by the row's
    * r_object_type plus "_sp", and checkForIndex indexes every listed name.
    */
   String targetCollectionName;
   String sourceCollectionName;
	
	/**
	 * Cleared at the start of checkForIndex, so index creation is attempted at most once per
	 * instance, even when it fails.
	 */
	private boolean					bCheckForIndex = true;
	
	/**
	 * Sets only the collection names; mode, target field and separator keep their defaults, so the
	 * map method, which takes them as arguments, is the one that fits this setup.
	 */
	public void init(String oldTypeName, String newTypeName) {
		targetCollectionName=newTypeName+"_sp";
		sourceCollectionName=oldTypeName+"_rp";		
	}
	
	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		try {
			String modeStr=props.getProperty(propertyPrefix+".transmode");
			// A missing transmode is null, matches neither constant and is rejected.
			if (SIMPLE_STR.equalsIgnoreCase(modeStr)) {
				mode=MODE_SIMPLE;
			} else if (MERGE_STR.equalsIgnoreCase(modeStr)) {
				mode=MODE_MERGE;
			} else throw new ValueMapperException("Invalid mode definition: "+modeStr);
			
			targetField=props.getProperty(propertyPrefix+".target");
			if (targetField==null) throw new ValueMapperException("Invalid target field definition");
			
			if (mode==MODE_MERGE) {
				// containsKey keeps the "," default when no separator is configured.
				if (props.containsKey(propertyPrefix+".separator")) {
					separator=props.getProperty(propertyPrefix+".separator");
				}
			}
			String maxL=props.getProperty(propertyPrefix+".max_length");
			if (maxL != null) {
				maxLength=Integer.parseInt(maxL);
			}
			
			// These keys carry no prefix; if they are absent, concatenation yields names such as
			// "null_sp".
			String oldName=props.getProperty("oldname");
			String newName=props.getProperty("newname");
			
			targetCollectionName=newName+"_sp";
			sourceCollectionName=oldName+"_rp";
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Invalid configuration for "+this.getClass().getName());
		}
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
		throws ValueMapperException {
		
		// The casts require string-valued fields; any other type throws ClassCastException.
		String val = (String) dbo.get(propName);
		String objectId = (String) dbo.get("r_object_id");

		if (bCheckForIndex)
			checkForIndex(db);

		// Only the "-1" row triggers a write, so an object is written once, however many position
		// rows it has. A missing i_position throws NullPointerException here.
		if ( ((String)dbo.get("i_position")).equals("-1") ) {
			if (mode==MODE_SIMPLE) {
				DBCollection coll;
				if (targetCollectionName.contains(",")) {
					coll=db.getCollection(dbo.get("r_object_type")+"_sp");
				} else coll = db.getCollection(targetCollectionName);
				BasicDBObject set = new BasicDBObject("$set",new BasicDBObject(targetField, val));
				BasicDBObject where = new BasicDBObject("r_object_id",objectId); 
				// This update has no upsert flag, so it changes at most one existing document with
				// this r_object_id and creates none.
				coll.update(where, set);
				LOGGER.debug("[Simple Mode] Upserting: "+targetField+"="+val+" for objectId/position="+objectId+" into collection: "+coll.getName(),null,null);
			} else {
				DBCollection src = db.getCollection(sourceCollectionName);
				BasicDBObject select = new BasicDBObject("r_object_id",objectId);
				// Sorting ascending by i_position makes the merged text follow the position order.
				DBCursor rs=src.find(select).sort(new BasicDBObject("i_position",1));
				StringBuffer valB=new StringBuffer();
				while (rs.hasNext()) {
					DBObject thisDbo = rs.next();
					String thisVal = (String) thisDbo.get(propName);
					if (thisVal != null) {
						// The separator goes only between kept values, and null values are skipped
						// entirely; for example, "a", null, "b" with "," gives "a,b".
						if (valB.length()!=0) valB.append(separator);
						valB.append(thisVal);
					}
				}
				rs.close();

				DBCollection coll;
				if (targetCollectionName.contains(",")) {
					coll=db.getCollection(dbo.get("r_object_type")+"_sp");
				} else coll = db.getCollection(targetCollectionName);
				String valIns;
				// Example: with maxLength 5, "abc,def" (7 chars) is cut to "abc,d".
				if (valB.length()>maxLength) {
					valIns = valB.substring(0,maxLength);
					LOGGER.info("[Merge Mode] truncating: "+valB.toString()+" to "+maxLength+" chars",null,null);
				} else valIns = valB.toString();
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(targetField,valIns));
				BasicDBObject where = new BasicDBObject("r_object_id",objectId);
				coll.update(where,set);
				LOGGER.debug("[Merge Mode] Upserting: "+targetField+"="+val+" for objectId/position="+objectId+" into collection: "+coll.getName(),null,null);
			}
		}
		return val;
	}

	/**
	 * Same flow as mapValue, but mode, source field, target field, separator and maximum length
	 * come from the arguments. modeStr is compared case-sensitively with "simple", and any other
	 * value merges. maxLstr is parsed first, so a null or non-numeric value throws before anything
	 * is written.
	 */
	public String map(DB db, DBObject dbo, String modeStr, String sourceName, String targetName, String sep, String maxLstr) throws ValueMapperException {		
		String val = (String) dbo.get(sourceName);
		String objectId = (String) dbo.get("r_object_id");
		String valIns;
		
			int maxL=Integer.parseInt(maxLstr);
			
			if (bCheckForIndex)
				checkForIndex(db);

			if ( ((String)dbo.get("i_position")).equals("-1") ) {
				if (modeStr.equals(SIMPLE_STR)) {
					DBCollection coll;
					if (targetCollectionName.contains(",")) {
						coll=db.getCollection(dbo.get("r_object_type")+"_sp");
					} else coll = db.getCollection(targetCollectionName);
					BasicDBObject set = new BasicDBObject("$set",new BasicDBObject(targetName, val));
					BasicDBObject where = new BasicDBObject("r_object_id",objectId); 
					coll.update(where, set);
					LOGGER.debug("[Simple Mode] Upserting: "+targetName+"="+val+" for objectId/position="+objectId+" into collection: "+coll.getName(),null,null);
				} else {
					DBCollection src = db.getCollection(sourceCollectionName);
					BasicDBObject select = new BasicDBObject("r_object_id",objectId);
					DBCursor rs=src.find(select).sort(new BasicDBObject("i_position",1));
					StringBuffer valB=new StringBuffer();
					while (rs.hasNext()) {
						DBObject thisDbo = rs.next();
						String thisVal = (String) thisDbo.get(sourceName);
						if (thisVal != null) {
							if (valB.length()!=0) valB.append(sep);
							valB.append(thisVal);
						}
					}
					rs.close();
	
					DBCollection coll;
					if (targetCollectionName.contains(",")) {
						coll=db.getCollection(dbo.get("r_object_type")+"_sp");
					} else coll = db.getCollection(targetCollectionName);
					if (valB.length()>maxL) {
						valIns = valB.substring(0,maxL);
						LOGGER.info("[Merge Mode] truncating: "+valB.toString()+" to "+maxL+" chars",null,null);
					} else valIns = valB.toString();
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(targetName,valIns));
					BasicDBObject where = new BasicDBObject("r_object_id",objectId);
					coll.update(where,set);
					LOGGER.debug("[Merge Mode] Upserting: "+targetName+"="+val+" for objectId/position="+objectId+" into collection: "+coll.getName(),null,null);
				}
			}
			return val;
	}
	
	/**
	 * Creates an ascending r_object_id index on each comma-separated target name, matching the
	 * field the updates filter on. Failures are only logged as a warning, and the flag is already
	 * cleared, so no retry happens.
	 */
	private void checkForIndex(DB db) {
		try {
			bCheckForIndex = false;
			BasicDBObject indexFields = new BasicDBObject().append("r_object_id", 1);
			for (String thisCollectionName : targetCollectionName.split(",")) {
				DBCollection coll = db.getCollection(thisCollectionName);
				coll.createIndex(indexFields);
			}
		} catch (Exception exc) {
			LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: "+targetCollectionName+" r_object_id",null,null);
		}
	}
	


}
