/*
 * Derives a document number from a hyphen-separated attribute by joining its second and third
 * parts, and stores it in the target attribute named in init. For example, AB-12-345 stores 12345.
 * When the value is null or has fewer than three parts, the default value is stored instead. The
 * source value is always returned unchanged.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class GetDocumentNumberMapper extends AbstractPropertyValueMapper {

    String target;
    String defaultValue;
    
    @Override
    public void init(Properties props, String propertyPrefix) 
    throws ValueMapperException {
        target = props.getProperty(propertyPrefix+".target");
        defaultValue = props.getProperty(propertyPrefix+".defaultvalue");
    }

    @Override
    public String mapValue(DB db, DBObject dbo, String propName) 
    throws ValueMapperException {
        String currValue = (String)dbo.get(propName);
        
        try {
            // A null value throws here and one with fewer than three parts throws on indexing;
            // both land in the catch below.
            String[] tokens = currValue.split("-");
            String docNumber = tokens[1] + tokens[2];
            dbo.put(target, docNumber);
        }
        catch(Exception exc) {
            exc.printStackTrace();
            LogManager.getLogger(this.getClass()).error("Error parsing document number source value:"+currValue, null, null);
            dbo.put(target, defaultValue);
        }
        
        return currValue;
    }
}
