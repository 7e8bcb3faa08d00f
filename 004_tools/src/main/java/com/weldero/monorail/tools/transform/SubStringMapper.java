package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

/**
 * SubStringMapper
 * 
 * Used for mapping a substring of a string value to a target property
 */

/**
 * Property/value mapper for transforming values
 *          by extracting a substring from the value given in the Mongo DB document.
 *          There are 3 substring functions supported: 
 *           - get leftmost x characters
 *           - get rightmost y characters
 *           - extract a substring of z characters from position s to e

 *          The following properties are part of the configuration:
 *           - function: one of the above 3
 *           - start: start of substring
 *           - end: end of substring
 *           - leftchars: number of leftmost characters
 *           - rightchars: number of rightmost characters
 *
 *          An optional target property name can be added to the configuration. 
 *          Use of the target property is recommended if the substring is to be copied from 
 *          another property  
 * 
 */
public class SubStringMapper extends AbstractPropertyValueMapper
{
    /**
     * Mode names are matched case-insensitively against the ".function" property; any other value,
     * or none, fails init.
     */
    static final String RIGHT_STR = "right";
    static final String LEFT_STR = "left";
    static final String SUBSTRING_STR = "substring";

    /**
     * Stays 0 until init succeeds; mapValue's default branch then returns the value unchanged.
     */
    int mode = 0;

    /**
     * For right and left, param1 is a character count; for substring, it is the start index and
     * param2 is the exclusive end index.
     */
    int param1;
    int param2;

    static final int MODE_RIGHT = 1;
    static final int MODE_LEFT = 2;
    static final int MODE_SUBSTRING = 3;

    String target = null;

    public void init(Properties props, String propertyPrefix)
            throws ValueMapperException
    {
        String modeStr = props.getProperty(propertyPrefix + ".function");
        try
        {
            if (RIGHT_STR.equalsIgnoreCase(modeStr))
            {
                mode = MODE_RIGHT;
                // A missing or non-numeric count makes parseInt throw, which the catch below
                // reports as a generic configuration error.
                param1 = Integer.parseInt(props.getProperty(propertyPrefix + ".rightchars"));
            }
            else if (LEFT_STR.equalsIgnoreCase(modeStr))
            {
                mode = MODE_LEFT;
                param1 = Integer.parseInt(props.getProperty(propertyPrefix + ".leftchars"));
            }
            else if (SUBSTRING_STR.equalsIgnoreCase(modeStr))
            {
                mode = MODE_SUBSTRING;
                param1 = Integer.parseInt(props.getProperty(propertyPrefix + ".start"));
                param2 = Integer.parseInt(props.getProperty(propertyPrefix + ".end"));
            }
            else
            {
                throw new ValueMapperException("Invalid function for SubStringMapper: " + modeStr);
            }
            // Optional. When it is null, the substring is returned to the caller instead of being
            // stored.
            target = props.getProperty(propertyPrefix + ".target");

        } catch (Exception exc)
        {
            // normalise all exceptions e.g. NullPointer etc.
            throw new ValueMapperException("Invalid configuration for "
                    + getClass().getName());
        }
    }

    public String mapValue(DB db, DBObject dbo, String propName)
            throws ValueMapperException
    {
        String newVal;
        String val = (String) dbo.get(propName);

        if (val == null)
            newVal = val; 
        else
        { // one of the below three transformations
            switch (mode)
            {
            case MODE_RIGHT:
                // Values shorter than the count are returned whole. For example, with
                // rightchars=3, "ABCDEF" gives "DEF" and "AB" gives "AB".
                if (val.length() < param1)
                    newVal = val;
                else
                    newVal = val.substring(val.length() - param1);
                break;
            case MODE_LEFT:
                if (val.length() < param1)
                    newVal = val;
                else
                    newVal = val.substring(0, param1);
                break;
            case MODE_SUBSTRING:
                // Only the end index is compared with the length. For example, with start=2 and
                // end=5, "ABCDEFG" gives "CDE".
                if (val.length() < param2)
                    newVal = val;
                else
                    newVal = val.substring(param1, param2);
                break;
            default:
                newVal = val;
                break;
            }
        }
        
        // With a target, the substring is written under the target name and the original value is
        // returned, so the source property keeps its value.
        if (target == null)
            return newVal;
        else
        {
            dbo.put(target, newVal);
            return val;
        }
    }
}
