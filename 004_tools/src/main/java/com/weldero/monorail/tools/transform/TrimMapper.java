/*
 * Maps a string property to its value with leading and trailing characters up to the space
 * character removed (String.trim), so "  ab\t" becomes "ab".
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

/**
 * TrimMapper
 * 
 * Trims leading and trailing space characters from a given property.
 * 
 */
public class TrimMapper extends AbstractPropertyValueMapper
{

    /**
     * Needs no configuration, so the given properties are ignored.
     */
    public void init(Properties props, String propertyPrefix) throws ValueMapperException
    {
        
    }

    public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException
    {
        String value = (String)dbo.get(propName);
        // A missing field and a null value both map to null.
        if (value != null)
            return value.trim();
        else
            return null;
    }
}
