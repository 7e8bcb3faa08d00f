package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * TruncateRepeatingMapper
 * 
 * If there are any repeating properties, issue a remove for that property value
 * (using $unset on the property name) for all repeating entries in the repeating
 * properties collection for a given object id.
 * 
 */
public class TruncateRepeatingMapper extends AbstractPropertyValueMapper
{
    /**
     * Repeating values live in a separate collection named "<old type name>_rp".
     */
    String targetCollectionName;

    public void init(String oldTypeName, String newTypeName)
            throws ValueMapperException
    {
        targetCollectionName = oldTypeName + "_rp";
    }

    public void init(Properties props, String propertyPrefix)
            throws ValueMapperException
    {
        try
        {
            // Reads the top-level "oldname" key, not a prefixed one, so every mapper in one file
            // targets the same collection.
            String oldName = props.getProperty("oldname");
            targetCollectionName = oldName + "_rp";
        } catch (Exception exc)
        {
            // normalise all exceptions e.g. NullPointer etc.
            exc.printStackTrace();
            throw new ValueMapperException("Invalid configuration for "
                    + getClass().getName());
        }
    }

    public String mapValue(DB db, DBObject dbo, String propName)
            throws ValueMapperException
    {
        String id = (String) dbo.get("r_object_id");
        BasicDBObject clrQry = new BasicDBObject("r_object_id", id);
        // Passing upsert=false and multi=true clears the property from every repeating row with
        // this object id and never creates rows.
        BasicDBObject clrAction = new BasicDBObject("$unset", new BasicDBObject(propName,1));
        WriteResult wr = db.getCollection(targetCollectionName).update(clrQry, clrAction, false, true);
        LogManager.getLogger(getClass()).info(wr.getN() + " value(s) for " + propName + " removed for object: " + id, null, null);
        // The document value is returned unchanged; the database update is the only effect.
        return (String) dbo.get(propName);
    }
}
