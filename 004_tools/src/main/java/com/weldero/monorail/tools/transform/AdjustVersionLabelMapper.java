/*
 * Rewrites a target attribute across the repeating rows of one object in the collection named by
 * the old type plus "_rp". It reads that object's rows sorted by i_position and collects the
 * non-null source attribute values, dropping those equal to a value to remove. It then unsets the
 * target attribute on every row of the object and writes the kept values back to the rows at
 * positions "-1", "-2" and so on. Either init overload must run before mapping, because mapValueEx
 * reads all five fields. mapValue returns the property name it was given, unchanged.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is to be used for the transformation mechanism from a different source .
 * 
 * 
 */
public class AdjustVersionLabelMapper extends AbstractPropertyValueMapper {
	public static final Logger LOGGER = LogManager
			.getLogger(AdjustVersionLabelMapper.class);

	String sourceCollectionName;
	String sourceAttribute;
	String targetAttribute;
	String valueToRemove;
	String mode;

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void init(Properties props, String propertyPrefix)
			throws ValueMapperException {
		// The collection name comes from the global "oldname" key, not from a prefixed key, so
		// "oldname=doc" gives "doc_rp".
		sourceCollectionName = props.getProperty("oldname") + "_rp";
		sourceAttribute = props
				.getProperty(propertyPrefix + ".source");
		targetAttribute = props
				.getProperty(propertyPrefix + ".target");
		valueToRemove = props
				.getProperty(propertyPrefix + ".remove");
		// If type is "attribute" (any case), the value to drop is read from the object's field
		// named by .remove. Any other type uses .remove itself as the literal value. A null type
		// throws a NullPointerException at the mode check.
		mode = props.getProperty(propertyPrefix + ".type");
	}

	public void init(String oldType, String srcAttr, String trgAttr,
			String remove, String transMode) {
		sourceCollectionName = oldType + "_rp";
		sourceAttribute = srcAttr;
		targetAttribute = trgAttr;
		valueToRemove = remove;
		mode = transMode;
	}

	/**
	 * Uses "r_object_id" as the property name and discards the returned string.
	 */
	public void map(DB db, DBObject dbo) throws ValueMapperException {
		mapValueEx(db, dbo, "r_object_id");
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {

		return mapValueEx(db, dbo, propName);
	}

	public String mapValueEx(DB db, DBObject dbo, String propName)
			throws ValueMapperException {
		LOGGER.info("Entering AdjustVersionLabelMapper", null, null);
		LOGGER.info("Source Collection : " + sourceCollectionName, null, null);
		LOGGER.info("Source Attribute  : " + sourceAttribute, null, null);
		LOGGER.info("Target Attribute  : " + targetAttribute, null, null);
		LOGGER.info("Value to Remove   : " + valueToRemove, null, null);
		LOGGER.info("Type              : " + mode, null, null);
		String objectId = (String) dbo.get("r_object_id");
		LOGGER.info("r_object_id = " + objectId, null, null);
		BasicDBObject select = new BasicDBObject("r_object_id", objectId);
		String status = "";
		// With mode "attribute" and remove "status", an object holding status="DRAFT" drops every
		// source value equal to "DRAFT".
		if (mode.equalsIgnoreCase("attribute")) {
			status = (String) dbo.get(valueToRemove);
			LOGGER.debug(valueToRemove + " = " + status, null, null);
		} else {
			status = valueToRemove;
		}
		DBCollection srcColR = db.getCollection(sourceCollectionName);
		DBCursor rs = srcColR.find(select).sort(
				new BasicDBObject("i_position", 1));
		ArrayList<String> labels = new ArrayList<String>();
		while (rs.hasNext()) {
			DBObject thisDbo = rs.next();
			String thisVal = (String) thisDbo.get(sourceAttribute);
			// The comparison is case-sensitive, and null source values are never kept.
			if (thisVal != null && !thisVal.equals(status)) {
				LOGGER.debug(sourceAttribute + " = " + thisVal, null, null);
				labels.add(thisVal);
			}
		}
		LOGGER.debug("Clean up all values of " + targetAttribute, null, null);
		BasicDBObject unsetList = new BasicDBObject();
		unsetList.put(targetAttribute, "");
		LOGGER.info(select.toString(), null, null);
		BasicDBObject unsetQuery = new BasicDBObject();
		unsetQuery.append("$unset", unsetList);
		DBCollection trgCol = db.getCollection(sourceCollectionName);
		LOGGER.info(
				"Number of records in collection : " + trgCol.getCount(), null,
				null);
		// Upsert is false and multi is true, so the target attribute is cleared on all rows of
		// this object and no rows are created.
		WriteResult result = trgCol.update(select, unsetQuery, false, true);
		LOGGER.debug("Number of records updated : " + result.getN() + ";", null,
				null);
		for (int i = 0; i < labels.size(); i++) {
			// Kept values are numbered from -1 downward as strings: i=0 gives "-1" and i=2 gives
			// "-3". A value is stored only if a row with that string position already exists,
			// because upsert is false.
			String i_position = Integer.toString((i + 1) * -1);
			BasicDBObject setList = new BasicDBObject();
			setList.put(targetAttribute, labels.get(i));
			BasicDBObject updateQuery = new BasicDBObject();
			updateQuery.append("$set", setList);
			BasicDBObject searchQuery = new BasicDBObject();
			searchQuery.append("r_object_id", objectId);
			searchQuery.append("i_position", i_position);
			LOGGER.info(searchQuery.toString(), null, null);
			LOGGER.debug("Setting " + targetAttribute + " = " + labels.get(i)
					+ " on r_object_id " + objectId + " at position"
					+ i_position, null, null);
			result = trgCol.update(searchQuery, updateQuery, false, true);
			LOGGER.debug(
					"Number of records updated : " + result.getN() + ";", null,
					null);
		}
		LOGGER.debug("Exiting AdjustVersionLabelMapper", null, null);
		return propName;
	}
}
