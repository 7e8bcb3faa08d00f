/*
 * Merges chosen properties of one object into generic name/type/flag/value rows of a
 * "<oldType>_rp" collection, keyed by r_object_id and a string i_position. The two-string init
 * must run first to set the collection name; the properties-file init and mapValue both throw. map
 * makes sure an index exists on its first call and finds the lowest i_position already holding the
 * target attribute. It upserts each non-repeating property one slot below that, then each value of
 * every repeating property, moving one position down after each write.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MoveToPropertyMapMapper extends AbstractPropertyValueMapper {

	public final Logger LOGGER = LogManager.getLogger(this.getClass());
	/**
	 * Set by the two-string init as oldTypeName plus "_rp", so "x" gives "x_rp"; it stays null if
	 * that init is never called.
	 */
	String targetCollectionName;
	/**
	 * Cleared by checkForIndex before it tries anything, so index creation is attempted once per
	 * instance even when it fails.
	 */
	boolean bCheckForIndex = true;
	
	public void init(String oldTypeName, String newTypeName) {
		targetCollectionName = oldTypeName + "_rp";
	}
	
	@Override
	public void init(Properties props, String propertyPrefix)  throws ValueMapperException {
		throw new ValueMapperException("MoveToPropertyMapMapper not supported in properties file mode");
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		throw new ValueMapperException("MoveToPropertyMapMapper not supported in properties file mode");
	}

	public void map(DB db, DBObject dbo, String sourcePropertyList, String trgAttrName, String trgAttrType, String trgAttrValue, String trgAttrRptgFlag, 
			String attrTypeList, String attrRptgFlagList, String rptgDefault) throws ValueMapperException {
		
		if (bCheckForIndex) {
			checkForIndex(db);
		}
		
		String objectId = (String) dbo.get("r_object_id");
		
		//===== Determine target index row position to lay down the properties ==========
		LOGGER.debug("Locating starting point for merge", null, null);
		// indexPos becomes the minimum i_position among rows that already carry trgAttrName, and
		// never rises above 0; positions of merged rows only grow more negative.
		int indexPos = 0;
		DBCollection coll = db.getCollection(targetCollectionName);
		DBCursor crsr = coll.find(new BasicDBObject().append("r_object_id", objectId));
		while (crsr.hasNext()) {
			DBObject thisDbo = crsr.next();
			if (thisDbo.get(trgAttrName) != null)
			{
				// i_position is stored as a string; a non-numeric value makes parseInt throw
				// NumberFormatException.
				int pos = Integer.parseInt((String) thisDbo.get("i_position"));
				if (pos < indexPos) {
					indexPos = pos;
				}
			}
		}
		crsr.close();
		// One slot below the lowest used: existing rows at -1 and -3 give -4; with no such rows
		// the merge starts at -1.
		indexPos -= 1;
		LOGGER.debug("Starting point for merge: "+indexPos, null, null);

		//====== Upsert non-repeating properties, cache repeating properties ==========
		String[] props = sourcePropertyList.split(",");
		// Types and flags are parallel to the property list by index; a shorter list throws
		// ArrayIndexOutOfBoundsException in the loop below.
		String[] types = attrTypeList.split(",");
		String[] rptgFlags = attrRptgFlagList.split(",");
		
		ArrayList<String> repeatingFields = new ArrayList<String>();
		ArrayList<Integer> listIndexes = new ArrayList<Integer>();
		
		for (int i=0; i<props.length; i++) {
			// Only flag "0" is written now; any other flag value defers the property to the
			// repeating pass.
			if (rptgFlags[i].equals("0")) {
				BasicDBObject where = new BasicDBObject("r_object_id", objectId).append("i_position", ""+ indexPos);
				BasicDBObject upsertDBO = new BasicDBObject();
				upsertDBO.put(trgAttrName, props[i]);
				upsertDBO.put(trgAttrType, types[i]);
				upsertDBO.put(trgAttrRptgFlag, rptgFlags[i]);
				String propValue = (String) dbo.get(props[i]);
				// A missing value or a single space is replaced by rptgDefault.
				if (propValue == null) {
					propValue = rptgDefault;
				}
				else {
					if (propValue.equals(" ")) {
						propValue = rptgDefault;
					}
				}
				upsertDBO.put(trgAttrValue, propValue);
				BasicDBObject set = new BasicDBObject("$set", upsertDBO);
				// upsert=true, multi=false: a row is created when none exists at that object and
				// position, otherwise only the four target fields are set on it.
				coll.update(where, set, true, false);
				// Logs the raw source value, not the value after default substitution.
				LOGGER.debug("Upserting: " + trgAttrValue + "=" + dbo.get(props[i]) + " for objectId/position="+objectId+"/"+indexPos, null, null);
				indexPos -= 1;
				}
			else {
				LOGGER.debug("Defer repeating property processing: "+props[i], null, null);
				repeatingFields.add(props[i]);
				listIndexes.add(Integer.valueOf(i));
			}
		}

		//===== Load lists for repeating attributes from source =======
		ArrayList<ArrayList<String>> valueLists = new ArrayList<ArrayList<String>>();
		// i_position is projected alongside the repeating fields because the missing-value rule
		// below depends on it.
		BasicDBObject selcols = new BasicDBObject("i_position", 1);
		BasicDBObject where = new BasicDBObject("r_object_id", objectId);
		for (String rptgField : repeatingFields)
		{
			selcols.append(rptgField, 1);
			valueLists.add(new ArrayList<String>());
		}
		// Reads the same collection the non-repeating upserts just wrote to, so those rows are
		// returned too; values collect in cursor order.
		DBCursor selcrsr = coll.find(where, selcols);
		while (selcrsr.hasNext()) {
			DBObject thisrow = selcrsr.next();
			for (int j=0; j<repeatingFields.size(); j++)
			{
				String thisValue = (String) thisrow.get(repeatingFields.get(j));
				if (thisValue != null) {					
					valueLists.get(j).add(thisValue);
				}
				else {
					// if it is missing and its i_position is -1 then it is an lv attribute
					if (((String) thisrow.get("i_position")).equals("-1")){
						 // Only a row at i_position "-1" lacking the field contributes
						 // rptgDefault; other rows lacking it contribute nothing.
						 valueLists.get(j).add(rptgDefault);
					}
				}
			}
		}
		selcrsr.close();
		
		
		//===== Process and Upsert merged repeating attributes ========
		LOGGER.info("Starting repeating attribute processing for: "+repeatingFields, null, null);

		// Repeating values continue from where the non-repeating pass stopped: two non-repeating
		// writes from -1 use -1 and -2, so a repeating property with three values fills -3, -4 and
		// -5.
		for (int k=0; k<repeatingFields.size(); k++) {
			ArrayList<String> thisValueList = valueLists.get(k);
			String propName = repeatingFields.get(k);
			// Maps the deferred property back to its slot in the parallel props, types and flags
			// arrays.
			int indx = listIndexes.get(k).intValue();
			for (int l=0; l<thisValueList.size(); l++) { 
				BasicDBObject where2 = new BasicDBObject("r_object_id", objectId).append("i_position", ""+ indexPos);
				BasicDBObject upsertDBO = new BasicDBObject();
				upsertDBO.put(trgAttrName, props[indx]);
				upsertDBO.put(trgAttrType, types[indx]);
				upsertDBO.put(trgAttrRptgFlag, rptgFlags[indx]);
				String insValue = thisValueList.get(l);

				upsertDBO.put(trgAttrValue, insValue);
				BasicDBObject set = new BasicDBObject("$set", upsertDBO);
				coll.update(where2, set, true, false);
				LOGGER.debug("Upserting Repeating Value: " + trgAttrValue + "=" + insValue + " for objectId/position="+objectId+"/"+indexPos, null, null);
				indexPos -= 1;
			}
		}
	}
	
	/**
	 * Creates an ascending compound index on r_object_id and i_position, the pair every upsert
	 * filter in map uses. Any exception is logged and ignored, so map continues without the index.
	 */
	private void checkForIndex(DB db)
	{
		try {
			bCheckForIndex = false;
			BasicDBObject indexFields = new BasicDBObject().append("r_object_id", 1).append("i_position", 1);
			DBCollection coll = db.getCollection(targetCollectionName);
			coll.createIndex(indexFields);
		} catch (Exception exc) {
			LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: "+targetCollectionName + " r_object_id/i_position", null, null);
			// intentionally swallow
		}
	}
}
