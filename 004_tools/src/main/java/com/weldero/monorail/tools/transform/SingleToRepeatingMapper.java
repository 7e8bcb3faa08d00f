/*
 * Spreads single-valued fields into position rows of one collection, named by the old type name
 * plus "_rp" and keyed by r_object_id and a string i_position. All writes are upserts. Simple mode
 * writes one field into the "-1" row. Multi mode writes several source fields into that row. Split
 * mode breaks a value on a separator and writes the parts into rows "-1", "-2" and so on. map
 * offers the same work through arguments. Before the first write, a compound index on both key
 * fields is attempted once.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleToRepeatingMapper extends AbstractPropertyValueMapper {
    public final Logger LOGGER=LogManager.getLogger(this.getClass());
    public static final String SIMPLE_STR="simple";
    public static final String SPLIT_STR="split";
    public static final String MULTI_STR="multi";

	static final int					MODE_SIMPLE=1;
	static final int					MODE_SPLIT=2;
	static final int					MODE_MULTI=3;

	/**
	 * While it is 0, mapValue matches no branch and only returns the value.
	 */
	int mode=0;
	String separator=",";
	String targetField;
	String targetCollectionName;
	boolean bCheckForIndex = true;
	/**
	 * Parallel arrays: source field ix is copied to target field ix, and init enforces equal
	 * lengths.
	 */
	String[] multiSourceList;
	String[] multiTargetList;
	
	public void init(String oldTypeName, String newTypeName) {
		targetCollectionName=oldTypeName+"_rp";
        
	}

    /**
     * The inner list errors, such as a missing list (NullPointerException) or a length mismatch,
     * become "Invalid Source/Target list defintion", and the outer catch then replaces that with
     * the generic configuration message.
     */
    public void init(Properties props, String propertyPrefix) throws ValueMapperException {
    	try {
			String modeStr=props.getProperty(propertyPrefix+".transmode");
			if (SIMPLE_STR.equalsIgnoreCase(modeStr)) {
				mode=MODE_SIMPLE;
			} else if (SPLIT_STR.equalsIgnoreCase(modeStr)) {
				mode=MODE_SPLIT;
			} else if (MULTI_STR.equalsIgnoreCase(modeStr)) {
				mode=MODE_MULTI;
			} else throw new ValueMapperException("Invalid mode definition: "+modeStr);
			
			// Multi mode ignores target and separator, and single-field modes ignore the lists.
			if (mode != MODE_MULTI) {
				targetField=props.getProperty(propertyPrefix+".target");
				if (targetField==null) throw new ValueMapperException("Invalid target field definition");
			
				if (mode==MODE_SPLIT) {
					if (props.containsKey(propertyPrefix+".separator")) {
						separator=props.getProperty(propertyPrefix+".separator");
					}
				}
			} else {
				try {
					multiSourceList = props.getProperty(propertyPrefix+".sourcelist").split(",");
					multiTargetList = props.getProperty(propertyPrefix+".targetlist").split(",");
					if (multiSourceList.length != multiTargetList.length) {
						throw new ValueMapperException("Source/Target list length mismatch!");
					}
				} catch (Exception exc) {
					throw new ValueMapperException("Invalid Source/Target list defintion");
				}
			}
			
			String oldName=props.getProperty("oldname");
			String newName=props.getProperty("newname");
			
			// Uses the old type name, so the repeating rows stay under the source type's
			// collection.
			targetCollectionName=oldName+"_rp";
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Invalid configuration for "+this.getClass().getName());
		}
    }
  
    public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
    	if (bCheckForIndex)
    		checkForIndex(db);
    	
    	String val = (String) dbo.get(propName);
		String objectId = (String) dbo.get("r_object_id");

    	if (mode==MODE_SIMPLE) {
    		DBCollection coll = db.getCollection(targetCollectionName);
    		// A null or a single space is skipped, but an empty string is written.
    		if (val != null && !" ".equals(val)) {
	    		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject(targetField, val));
	    		BasicDBObject where = new BasicDBObject("r_object_id",objectId).append("i_position", "-1"); 
	    		// Upsert true, multi false: creates the "-1" row if it is absent and updates at
	    		// most one document.
	    		coll.update(where, set, true, false);
	    		LOGGER.debug("[Simple Mode] Upserting: "+targetField+"="+val+" for objectId/position="+objectId+"/-1 into collection: "+coll.getName(),null,null);
    		} else LOGGER.debug("[Simple Mode] Skipping: "+targetField+"="+val+" for objectId="+objectId,null,null);
    	} else if (mode==MODE_MULTI) {
    		DBCollection coll = db.getCollection(targetCollectionName);
    		BasicDBObject set = new BasicDBObject();
 
    		// Blank or null sources are left out of the $set, and all kept fields go out in one
    		// update.
    		for (int ix=0; ix<multiSourceList.length; ix++) {
    			String thisVal=(String)dbo.get(multiSourceList[ix]);
    			if (thisVal != null && !" ".equals(thisVal)) {
    				set.append(multiTargetList[ix], thisVal);
    				LOGGER.debug("[Multi Mode] Upserting: "+multiTargetList[ix]+"="+thisVal+" for objectId/position="+objectId+"/-1 into collection: "+coll.getName(),null,null);
    			} else LOGGER.debug("[Multi Mode] Skipping: "+multiTargetList[ix]+"="+thisVal+" for objectId="+objectId,null,null);
    		}

    		BasicDBObject where = new BasicDBObject("r_object_id",objectId).append("i_position","-1");
    		coll.update(where,new BasicDBObject("$set",set), true, false);
    	} else if (mode==MODE_SPLIT) {
    		DBCollection coll = db.getCollection(targetCollectionName);
    		int indexPos=-1;
    		// String.split takes a regular expression and drops trailing empty parts: with ",",
    		// "a,b," gives "a" and "b", while a separator such as "|" acts as a regex
    		// metacharacter. A single space is not skipped here and becomes one row.
    		String[] values = (val == null) ? new String[0] : val.split(separator);
    		for (String thisValue: values) {
	    		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject(targetField, thisValue));
	    		// Positions count down from -1: "a,b,c" gives "a" at "-1", "b" at "-2" and "c" at
	    		// "-3".
	    		BasicDBObject where = new BasicDBObject("r_object_id",objectId).append("i_position", ""+indexPos); 
	    		LOGGER.debug("[Split Mode] Upserting: "+targetField+"="+thisValue+" for objectId/position="+objectId+"/"+indexPos,null,null);
	    		WriteResult wr=coll.update(where, set, true, false);
	    		// A row that was not updated or inserted is logged and the loop continues with the
	    		// next part.
	    		if (wr.getN()!=1) {
	    			LOGGER.error("Error upserting repeating row for name/value: "+targetField+"/"+thisValue+" into collection: "+coll.getName(),null,null);
	    		}
    			indexPos--;
    		}
    	}

    	return val;
    }

    
    /**
     * Mode names are matched case-sensitively. "simple" takes comma-separated source and target
     * lists, like multi mode, and writes null values too. "split" treats thisSourceList and
     * thisTargetList as single field names. Any other mode writes nothing.
     */
    public void map(DB db,  DBObject dbo, String thisMode, String thisSourceList, String thisTargetList, String thisSep) throws ValueMapperException {
    	if (bCheckForIndex)
    		checkForIndex(db);
    	
		String objectId = (String) dbo.get("r_object_id");

    	if (thisMode.equals(SIMPLE_STR)) {
    		DBCollection coll = db.getCollection(targetCollectionName);
    		String[] sources = thisSourceList.split(",");
    		String[] targets = thisTargetList.split(",");
    		// Runs after the index check, but before any write.
    		if (sources.length != targets.length) throw new ValueMapperException("Source and Target list lengths do not match!");
    		
    		BasicDBObject set=new BasicDBObject();
    		for (int ix=0; ix<sources.length; ix++) {
    			String thisVal=(String)dbo.get(sources[ix]);
    			set.append(targets[ix],thisVal);
    			LOGGER.debug("[Simple Mode] Upserting: "+sources[ix]+"="+thisVal+" for objectId/position="+objectId+"/-1 into collection: "+coll.getName(),null,null);
    		}
    		BasicDBObject where = new BasicDBObject("r_object_id",objectId).append("i_position", "-1");
    		coll.update(where, new BasicDBObject("$set",set), true, false);
    	} else if (thisMode.equals(SPLIT_STR)) {
    		DBCollection coll = db.getCollection(targetCollectionName);
    		int indexPos=-1;
    		String[] values = (dbo.get(thisSourceList) == null) ? new String[0] : ((String)dbo.get(thisSourceList)).split(thisSep);
    		for (String thisValue: values) {
	    		BasicDBObject set = new BasicDBObject("$set",new BasicDBObject(thisTargetList, thisValue));
	    		BasicDBObject where = new BasicDBObject("r_object_id",objectId).append("i_position", ""+indexPos); 
	    		LOGGER.debug("[Split Mode] Upserting: "+thisTargetList+"="+thisValue+" for objectId/position="+objectId+"/"+indexPos,null,null);
	    		WriteResult wr=coll.update(where, set, true, false);
	    		if (wr.getN()!=1) {
	    			LOGGER.error("Error upserting repeating row for name/value: "+thisTargetList+"/"+thisValue+" into collection: "+coll.getName(),null,null);
	    		}
    			indexPos--;
    		}
    	}
    }

    
	/**
	 * The compound index on r_object_id and i_position matches the filter every upsert uses. The
	 * flag is cleared first, so a failure is warned once and never retried.
	 */
	private void checkForIndex(DB db) {
		try {
			bCheckForIndex = false;
			BasicDBObject indexFields = new BasicDBObject().append("r_object_id", 1).append("i_position",1);
			DBCollection coll = db.getCollection(targetCollectionName);
			coll.createIndex(indexFields);
		} catch (Exception exc) {
			LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: "+targetCollectionName+" r_object_id/i_position",null,null);
		}
	}
}
