/*
 * Rebuilds a repeating attribute of one object from the rows of the collection named by the
 * oldname property plus _rp. It reads the object's rows in i_position order and filters their
 * source attribute values into an ordered list. A value is dropped if it is null or on the remove
 * list, and replaced by its counterpart if it is on the map list; duplicates are kept only once.
 * It then unsets the target attribute on all of the object's rows and writes the list back by
 * position. Optionally it sets i_has_folder from whether the list holds CURRENT. On its first call
 * it tries to create an index on r_object_id and i_position.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Mapper implementation that edits the values of a repeating attribute: values can be
 * removed, mapped to other values, and duplicates are dropped before the result is
 * written to the target attribute.
 */
public class EditRepeatingAttributeMapper extends AbstractPropertyValueMapper {

    public final Logger  LOGGER = LogManager.getLogger(this.getClass());    
    
    /**
     * The same collection is both read and updated, so the target attribute is written into the
     * rows that supplied the source values.
     */
    String sourceCollectionName;
    String sourceAttribute;
    String targetAttribute;
    /**
     * valueToMap and mappedValue are parallel lists: the entry at index i of one maps to index i
     * of the other.
     */
    List<String> valueToRemove = null;
    List<String> valueToMap = null;
    List<String> mappedValue = null;
    /**
     * Cleared by checkForIndex, so the index is attempted only once per mapper instance.
     */
    boolean bCheckForIndex = true;

    boolean bSetHasFolder = false;

    @Override
    public void init(Properties props, String propertyPrefix) 
    throws ValueMapperException {
        // Unlike the other keys, oldname is read without the property prefix.
        sourceCollectionName = props.getProperty("oldname") + "_rp";
        sourceAttribute = props.getProperty(propertyPrefix + ".source");
        targetAttribute = props.getProperty(propertyPrefix + ".target");
        String removeList = props.getProperty(propertyPrefix + ".removelist");
        if(removeList!=null) {
            // split does no trimming, so "a, b" yields " b" with a leading space, which will not
            // match stored values.
            valueToRemove = Arrays.asList(removeList.split(","));
        }
        else {
            valueToRemove = new ArrayList<String>();
        }
        String mapList = props.getProperty(propertyPrefix + ".maplist");
        if(mapList!=null) {
            valueToMap = Arrays.asList(mapList.split(","));
        }
        else {
            valueToMap = new ArrayList<String>();
        }
        String mapValueList = props.getProperty(propertyPrefix + ".mapvaluelist");
        if(mapValueList!=null) {
            // If this list is shorter than maplist, mapping a value whose index has no counterpart
            // throws IndexOutOfBoundsException in mapValue.
            mappedValue = Arrays.asList(mapValueList.split(","));
        }
        else {
            mappedValue = new ArrayList<String>();
        }
        String setHasFolder = props.getProperty(propertyPrefix + ".sethasfolder");
        if(setHasFolder!=null) {
            bSetHasFolder = Boolean.parseBoolean(setHasFolder);
        }
    }

    /**
     * Configures the same state from arguments instead of properties, with the same comma
     * splitting and empty-list defaults.
     */
    public void init(String oldTypeName, String sourceAttribute, String targetAttribute, String removeList, String mapList, String mapValueList, boolean sethasfolder) {
        sourceCollectionName = oldTypeName + "_rp";
        this.sourceAttribute = sourceAttribute;
        this.targetAttribute = targetAttribute;
        if(removeList!=null) {
            valueToRemove = Arrays.asList(removeList.split(","));
        }
        else {
            valueToRemove = new ArrayList<String>();
        }
        if(mapList!=null) {
            valueToMap = Arrays.asList(mapList.split(","));
        }
        else {
            valueToMap = new ArrayList<String>();
        }
        if(mapValueList!=null) {
            mappedValue = Arrays.asList(mapValueList.split(","));
        }
        else {
            mappedValue = new ArrayList<String>();
        }
        this.bSetHasFolder = sethasfolder;
    }

    /**
     * Runs the edit for its side effects; the value of the unused dummy attribute that mapValue
     * returns is discarded.
     */
    public void map(DB db, DBObject dbo) 
    throws ValueMapperException {
        mapValue(db, dbo, "dummy");
    }

    @Override
    public String mapValue(DB db, DBObject dbo, String propName) 
    throws ValueMapperException {
       
        if(bCheckForIndex) {
            checkForIndex(db);
        }
        
        LOGGER.info("Entering AdjustVersionLabelMapper", null, null);
        
        String objectId = (String)dbo.get("r_object_id");
        LOGGER.info("r_object_id = "+objectId, null, null);
        BasicDBObject select = new BasicDBObject("r_object_id", objectId);
        
        DBCollection srcColR = db.getCollection(sourceCollectionName);
        // Rows come back in ascending i_position order, which fixes the order of the rebuilt list.
        DBCursor rs = 
            srcColR.find (select).sort(new BasicDBObject("i_position", 1));
        
        ArrayList<String> labels = new ArrayList<String>();
        
        while (rs.hasNext()) {
            
            DBObject thisDbo = rs.next();
            
            String thisVal = (String)thisDbo.get(sourceAttribute);
            // The checks run in this order, so a value on both lists is removed, not mapped. For
            // example, with source values A, B, A, null, X, removelist X and B mapped to A, the
            // list ends up holding A only.
            if(valueToRemove.contains(thisVal)) {
                LOGGER.debug("[EditRepeatingAttributeMapper] Remove: "+sourceAttribute+" = "+thisVal, null, null);
            }
            else if(valueToMap.contains(thisVal)) {
                // indexOf takes the first occurrence, so a value listed twice in maplist always
                // uses the first mapping.
                int ix = valueToMap.indexOf(thisVal);
                String mapValue = mappedValue.get(ix);
                if(labels.contains(mapValue)) {
                    LOGGER.debug("[EditRepeatingAttributeMapper] Already includes "+mapValue+", skipping", null, null);
                }
                else {
                    LOGGER.debug("[EditRepeatingAttributeMapper] "+thisVal+" mapped to "+mapValue, null, null);
                    labels.add(mapValue);
                }
            }
            else if (thisVal == null) {
                LOGGER.debug("[EditRepeatingAttributeMapper] This entry is 'null', skipping", null, null);
            }
            else {
                if(labels.contains(thisVal)) {
                    LOGGER.debug("[EditRepeatingAttributeMapper] Already includes "+thisVal+", skipping", null, null);
                }
                else {
                    LOGGER.debug("[EditRepeatingAttributeMapper] "+thisVal+" added", null, null);
                    labels.add(thisVal);
                }
            }
        }
        
        LOGGER.debug("[EditRepeatingAttributeMapper] Clean up all values of "+targetAttribute, null, null);

        BasicDBObject unsetList = new BasicDBObject();
        unsetList.put(targetAttribute, "");

        LOGGER.info(select.toString(), null, null);
        
        BasicDBObject unsetQuery = new BasicDBObject();
        unsetQuery.append("$unset", unsetList);
        
        DBCollection trgCol = db.getCollection(sourceCollectionName);
        LOGGER.info("Number of records in collection : "+trgCol.getCount(), null, null);
        
        // Not an upsert, but a multi-update: every row of this object loses the target attribute
        // before new values are set.
        WriteResult result = trgCol.update(select, unsetQuery, false, true);
        LOGGER.debug("Number of records updated : "+result.getN()+";", null, null);
        
        for(int i=0; i<labels.size(); i++) {
            // List index 0 targets position "-1", index 1 targets "-2", and so on. The value is a
            // String, so only rows storing i_position as that exact string match. With no upsert,
            // a position with no matching row silently writes nothing.
            String i_position = Integer.toString((i+1) * -1);
            
            BasicDBObject setList = new BasicDBObject();
            setList.put(targetAttribute, labels.get(i));

            BasicDBObject updateQuery = new BasicDBObject();
            updateQuery.append("$set", setList);

            BasicDBObject searchQuery = new BasicDBObject();
            searchQuery.append("r_object_id", objectId);
            searchQuery.append("i_position", i_position);
            
            LOGGER.info(searchQuery.toString(), null, null);

            LOGGER.debug("Setting "+targetAttribute+" = "+
                    labels.get(i)+
                    " on r_object_id "+objectId+
                    " at position"+
                    i_position, null, null);

            result = trgCol.update(searchQuery, updateQuery, false, true);
            LOGGER.debug("Number of records updated : "+result.getN()+";", null, null);
        }

        if(bSetHasFolder) {
            // Any value other than CURRENT yields "0", including an empty list.
            dbo.put("i_has_folder", (labels.contains("CURRENT")?"1":"0"));
        }
        
        LOGGER.debug("Exiting AdjustVersionLabelMapper", null, null);
        
        // The value is read after the edits, so propName sees i_has_folder if that was the
        // attribute asked for.
        return (String)dbo.get(propName);
    }

    private void checkForIndex(DB db) {
        try {
            // The flag is cleared before the attempt, so a failing createIndex is logged once and
            // not retried.
            bCheckForIndex = false;
            
            BasicDBObject indexFields = new BasicDBObject("r_object_id",1).append("i_position", 1);
            db.getCollection(sourceCollectionName).createIndex(indexFields);
        }
        catch (Exception exc) {
            LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: "+sourceCollectionName+" r_object_id/i_position", null, null);
        }
    }

}
