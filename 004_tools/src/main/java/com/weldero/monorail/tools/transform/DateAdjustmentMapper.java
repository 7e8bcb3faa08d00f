/*
 * Shifts every date-time string in an object by a fixed number of hours, read once in init from
 * the prefix's dateOffset property. mapValue scans all attributes of the object, not only
 * propName, and rewrites in place each String shaped like yyyy/MM/dd HH:mm:ss. Values that
 * DateConstants.valueIsNull flags are replaced by the dateNull value, but only when one is
 * configured. It then returns propName's value as it stands after the scan.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.commons.DateConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Value mapper that scans the attributes of an object and shifts any date attributes found by a
 *  specified number of hours. */
public class DateAdjustmentMapper extends AbstractPropertyValueMapper {

    public static final Logger LOGGER = LogManager.getLogger(DateAdjustmentMapper.class);  

    int offset;
    String nulldate;
 
    Pattern datePattern;
    /**
     * Reused by every call; setTime resets it before each add, so no earlier value carries into
     * the next conversion.
     */
    Calendar cal = Calendar.getInstance(); 
    @Override
    public void init(Properties props, String propertyPrefix) 
    throws ValueMapperException {
        String offsetStr = props.getProperty(propertyPrefix + ".dateOffset");
        // A missing or non-numeric dateOffset makes parseInt throw NumberFormatException, which
        // leaves init unwrapped.
        offset = Integer.parseInt(offsetStr);
        nulldate = props.getProperty(propertyPrefix + ".dateNull");
        LOGGER.debug("Initialized DateAdjustmentMapper: offset=" + offset + " nulldate=" + nulldate, null, null);
    }

    @Override
    public String mapValue(DB db, DBObject dbo, String propName) 
    throws ValueMapperException {

        for(String thisPropName : dbo.keySet()) {
            Object value = dbo.get(thisPropName);
            if(value instanceof String) {
                String thisValue = (String)value;
                // The pattern checks only the digit layout, not ranges; the default lenient
                // SimpleDateFormat then rolls a month 13 into the next year.
                if(thisValue.matches("^[0-9][0-9][0-9][0-9]/[0-9][0-9]/[0-9][0-9] [0-9][0-9]:[0-9][0-9]:[0-9][0-9]$")) {
                    if(!DateConstants.valueIsNull(thisValue)) {
                        try {
                            SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            cal.setTime(fmtr.parse(thisValue));
                            // Adding hours carries into the date: with offset 3, 2015/03/01
                            // 22:30:00 becomes 2015/03/02 01:30:00, and a negative offset moves
                            // back the same way.
                            cal.add(Calendar.HOUR_OF_DAY, offset);
                            String newValue = fmtr.format(cal.getTime());
                            dbo.put(thisPropName, newValue);
                            LOGGER.debug("Replacing datetime value for property'" + thisPropName + "': '" + thisValue + "' with '" + newValue + "'", null, null);
                            
                        }
                        catch (ParseException pe) {
                            pe.printStackTrace();
                            // Attributes already rewritten earlier in the loop stay changed in dbo
                            // when this is thrown.
                            throw new ValueMapperException("Error parsing date value '" + thisValue + "' for property name '" + thisPropName + "'");
                        }
                    }
                    else {
                        if(nulldate!=null) {
                             LOGGER.debug("Replacing datetime value for property'" + thisPropName + "': '" + thisValue + "' with '" + nulldate + "'", null, null);
                            dbo.put(thisPropName, nulldate);
                        }
                    }
                }
            }
        }
        
        return (String)dbo.get(propName);
    }



}
