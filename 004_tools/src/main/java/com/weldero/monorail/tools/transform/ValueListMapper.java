/*
 * Replaces a property value by looking it up in a configured list of old/new value pairs. When no
 * pair matches, it falls back to an optional default, or else keeps the unchanged value. init
 * fills valueList and the default, and mapValue scans that list, so init must run first.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * ValueListMapper
 * 
 * Given a list of Mappings, replace property values.
 * 
 */
public class ValueListMapper extends AbstractPropertyValueMapper
{
    /**
     * Kept in configuration order, so when an old value is listed twice the earliest entry wins.
     */
    ArrayList<Mapping> valueList = new ArrayList<Mapping>();

    String defaultValue = null;


    public void init(Properties props, String propertyPrefix)
            throws ValueMapperException
    {
        // Any failure, such as a missing valuecount making parseInt throw or an incomplete pair,
        // is rethrown as one generic exception.
        try
        {
            // parse list
            int count = Integer.parseInt(props.getProperty(propertyPrefix + ".valuecount"));
            for (int ix = 0; ix < count; ix++)
            {
                String oldValue = props.getProperty(propertyPrefix + ".value."  + ix + ".oldvalue");
                String newValue = props.getProperty(propertyPrefix + ".value."  + ix + ".newvalue");
                if (oldValue == null || newValue == null)
                    throw new ValueMapperException("Incomplete/missing values in list at entry "
                            + ix + "!");
                valueList.add(new Mapping(oldValue, newValue));
            }
            // parse optional default value
            defaultValue = props.getProperty(propertyPrefix + ".value.default");
        } catch (Exception exc)
        {
            exc.printStackTrace();

            throw new ValueMapperException(
                    "Value list value mapping incomplete or incorrect!");
        }
    }

    public String mapValue(DB db, DBObject dbo, String propName)
    {
        String oldValue = (String) dbo.get(propName);
        return getNewValueForOldValue(oldValue);
    }

    // set correct value based on list
    private String getNewValueForOldValue(String oldValue)
    {
        for (int ix = 0; ix < valueList.size(); ix++)
        {
            // For pairs A->X and B->Y with default Z, B gives Y and C gives Z; with no default, C
            // stays C. equals(null) is false, so a null field matches no pair.
            if (valueList.get(ix).getOldValue().equals(oldValue))
                return valueList.get(ix).getNewValue();
        }

        if (defaultValue != null)
            return defaultValue;
        else
            return oldValue;
    }
}
