/*
 * Reads field rename pairs for one collection from properties keyed "<collection>.count",
 * "<collection>.orig_name.<i>" and "<collection>.new_name.<i>". It then applies them all as a
 * single $rename update to every document of a MongoDB collection. When no pairs were loaded,
 * applyToCollection sends nothing and returns null.
 */
package com.weldero.monorail.api.attributes;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleFieldMappingSet {
	Logger lgr = LogManager.getLogger(this.getClass());
	
	ArrayList<SimpleFieldMapping> set;
	
	public SimpleFieldMappingSet(Properties props, String collectionName) {
		set = new ArrayList<SimpleFieldMapping>();
		String strCount = props.getProperty(collectionName + ".count");
		if(strCount != null) {
			// An unparsable count leaves -1, so the loop runs zero times and no mappings load.
			int count=-1;
			try {
				count = Integer.parseInt(strCount);
			} catch (NumberFormatException nfe) {
				lgr.error("Count formatted incorrectly: " + strCount);
			}
			for(int i=0; i<count;i++) {
				String origName = props.getProperty(collectionName+".orig_name." + i);
				String newName = props.getProperty(collectionName+".new_name." + i);
				if(origName == null || newName == null) {
					lgr.error("Mapping incorrect for i=" + i + " no mappings will be applied");
					// All or nothing: a missing name at any index also drops the pairs already
					// read.
					set.clear();
					return;
				}
				set.add(new SimpleFieldMapping(props.getProperty(collectionName+".orig_name." + i), props.getProperty(collectionName+".new_name." + i)));
			}
		} else {
			lgr.info("No mappings configured for collection: " + collectionName);
		}
	}
	
	public DBObject generateRenameSet() {
		DBObject list = new BasicDBObject();
		for(SimpleFieldMapping mpg: set) {
			lgr.info("Preparing to rename '" + mpg.getOrigName() + "' to '" + mpg.getNewName() + "'");
			// Builds for example {"$rename": {"a": "b"}}; a repeated original name keeps only its
			// last new name.
			list.put(mpg.getOrigName(), mpg.getNewName());
		}
		DBObject upd = new BasicDBObject();
		upd.put("$rename", list);	
		return upd;
	}
	
	public WriteResult applyToCollection(DBCollection coll) {
		if(set.size() > 0) {
			// The empty query matches every document, false means no upsert, and true updates all
			// matches rather than only the first.
			return coll.update(new BasicDBObject(), generateRenameSet(), false, true);
		} else {
			return null;
		}
		
	}
}
