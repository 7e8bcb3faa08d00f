package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.commons.EMAUIConstants;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class AppendToRepeatingMapper.
 */
public class AppendToRepeatingMapper extends AbstractPropertyValueMapper {

  // Logger
  public static final Logger  LOGGER        = LogManager.getLogger(AppendToRepeatingMapper.class);

  private boolean             bCheckForIndex = true;

  private String              targetCollectionName;

  /**
   * {@inheritDoc}
   */
  
  @Override
  public void init(Properties props, String propertyPrefix) throws ValueMapperException {
   // Property-file mapping always fails; use init(String) and then map(...).
   throw new ValueMapperException("AppendToRepeatingMapper is not supported for property file mapping method");
  }

  /**
   * The target collection is the old type name plus "_rp", e.g. "doc" gives "doc_rp".
   */
  public void init(String oldTypeName) {
    targetCollectionName = oldTypeName + "_rp";
  }
  
  /**
   * {@inheritDoc}
   * @throws ValueMapperException 
   */
  @Override
  public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
    throw new ValueMapperException("AppendToRepeatingMapper is not supported for property file mapping method");
  }

  /**
   * Appends up to ten values to the repeating property of the given object.
   * 
   * @param db
   * @param dbo
   * @param propName
   * @param value1
   * @param value2
   * @param value3
   * @param value4
   * @param value5
   * @param value6
   * @param value7
   * @param value8
   * @param value9
   * @param value10
   */
  public void map(DB db, DBObject dbo, String propName, String value1, String value2, String value3, 
      String value4, String value5, String value6, String value7, String value8, String value9, String value10) {

    // Make sure there is an index on the target collection's r_object_id field - if not, then
    // this will never run fast
    if (bCheckForIndex) {
      // Runs at most once per instance; see checkForIndex.
      checkForIndex(db);
    }
    
    try {

      DBCollection coll = db.getCollection(targetCollectionName);

      // Get the index value for this r_object_id
      LOGGER.debug("Locating starting point for merge", null, null);
      String objectId = (String)dbo.get("r_object_id");
      DBCursor crsr = coll.find(new BasicDBObject().append("r_object_id", objectId));

      // Ends at the lowest position among rows already holding propName; the decrement below then
      // starts one beyond it. For example, values at "-1" and "-2" put value1 at -3. With no such
      // rows, value1 goes to -1.
      int indexPos = 0;

      // NB any repeating rows must have a negative position - that's a convention in the tool!
      while (crsr.hasNext()) {

        DBObject thisDbo = crsr.next();

        // Only non-null evals
        if (thisDbo.get(propName)!=null) {
          
          // Get the position of this repeating
          int pos = Integer.parseInt((String)thisDbo.get("i_position"));

          // Keep track of the smallest position found so far
          if (pos<indexPos){
            indexPos = pos;
          }
        }
      }
      
      // Make sure the cursor is closed
      crsr.close();
      
      // Set starting point for new values
      indexPos--;

      // The position moves only when a value is written, so skipped values leave no gaps: value1
      // null and value2 "x" puts "x" at the first free position.
      indexPos = saveValue(objectId, propName, value1, indexPos, coll);
      indexPos = saveValue(objectId, propName, value2, indexPos, coll);
      indexPos = saveValue(objectId, propName, value3, indexPos, coll);
      indexPos = saveValue(objectId, propName, value4, indexPos, coll);
      indexPos = saveValue(objectId, propName, value5, indexPos, coll);
      indexPos = saveValue(objectId, propName, value6, indexPos, coll);
      indexPos = saveValue(objectId, propName, value7, indexPos, coll);
      indexPos = saveValue(objectId, propName, value8, indexPos, coll);
      indexPos = saveValue(objectId, propName, value9, indexPos, coll);
      indexPos = saveValue(objectId, propName, value10, indexPos, coll);
    } catch (Exception e) {

      // Also reached when an i_position is not numeric, in which case nothing has been written
      // yet. A failure while saving keeps the earlier values. Errors are reported through the
      // status singleton, not thrown.
      LOGGER.error("Error processing AppendToRepeating", null, e);
      StatusSingleton.getStatusSingletonObject().updateStatus(EMAUIConstants.STATUS_ERROR,
          "Error processing AppendToRepeating");

    }
  }

  /**
   * Saves the value.
   * 
   * @param objectId
   *          the object id
   * @param propName
   *          the prop name
   * @param thisValue
   *          the this value
   * @param indexPos
   *          the index pos
   * @param coll
   *          the coll
   * @return the int
   */
  private int saveValue(String objectId, String propName, String thisValue, int indexPos,
      DBCollection coll) {
    // Only deal with real values
    if (thisValue != null && !" ".equals(thisValue)) {

      // Check trim
      String insValue = thisValue.trim();

      // Update the repeating
      BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(propName, insValue));
      // Positions are stored as strings, e.g. "-3". Only null and a single space are skipped; ""
      // or longer blanks are trimmed and written as empty text.
      BasicDBObject where = new BasicDBObject("r_object_id", objectId).append("i_position", ""
          + indexPos);

      // Upsert value
      LOGGER.debug("Upserting: " + propName + "=" + insValue + " for objectId/position=" + objectId
          + "/" + indexPos, null, null);

      // Upsert of a single row, creating the row for this position if it is absent.
      WriteResult wr = coll.update(where, set, true, false);

      // Update count should be one
      if (wr.getN() != 1) {
        // A count other than one is only logged; the position still moves on.
        LOGGER.error("Error upserting repeating row for name/value/i_position: " + propName + "/"
            + insValue + "/" + indexPos, null, null);
      }

      // Decrement position
      indexPos--;
    } else {
      LOGGER.debug("This value is a single space, skipping", null, null);
    }
    // Returns the next free position.
    return indexPos;
  }

  /**
   * Check for index.
   * 
   * @param db
   *          the db
   */
  private void checkForIndex(DB db) {

    // The flag is cleared before trying, so a failed index creation is not retried by this
    // instance.
    try {

      // Only do this one time
      bCheckForIndex = false;

      // Add index on r_object_id and i_position if there isn't one already
      BasicDBObject indexFields = new BasicDBObject("r_object_id", 1);
      indexFields.append("i_position", 1);
      db.getCollection(targetCollectionName).createIndex(indexFields);

    } catch (Exception exc) {
      // few issues with indexing, will not affect the functionality of the code
      LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: " + targetCollectionName
          + " r_object_id", null, null);
    }

  }

}
