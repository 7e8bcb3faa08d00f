package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * This Mapper helps in changing the value of folderPath on the document
 * objects.
 * 
 * 
 */
public class CabinetRenameFolderPathMapper extends
		AbstractPropertyValueMapper {
	String before;
	String after;

	@Override
	public void init(Properties props, String propertyPrefix)
			throws ValueMapperException {
		// Both values get a leading slash: old "A" and new "B" turn "/A/x" into "/B/x". Matching
		// is a prefix test on whole path segments.
		before = "/"
				+ props.getProperty(propertyPrefix
						+ ".cabinet.oldvalue");
		after = "/"
				+ props.getProperty(propertyPrefix
						+ ".cabinet.newvalue");
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {
		// Trim off the cabinet name
		String currValue = (String) dbo.get(propName);
		// A null value is returned as null.
		if (currValue != null) {
			if (currValue.equals(before) || currValue.startsWith(before + "/")) {
				// Build new path
				String newValue = after + currValue.substring(before.length());
				LogManager
						.getLogger(CabinetRenameFolderPathMapper.class)
						.debug("Replacing folderPath '" + currValue
								+ "' with '" + newValue + "'", null, null);
				BasicDBObject qry = new BasicDBObject("folderPath", currValue);
				BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(
						"folderPath", newValue));
				// Besides returning the new path, this updates the first document in "load" whose
				// folderPath equals the old value.
				db.getCollection("load").update(qry, set);
				currValue = newValue;
			}
		}
		return currValue;
	}
}
