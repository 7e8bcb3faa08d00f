/*
 * Converts one string attribute from one date pattern to another, with both patterns read from
 * properties in init. The object is not modified; only the returned value changes. A null value
 * comes back as null, and a value that fails to parse is logged and returned unchanged.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class DateReformatMapper extends AbstractPropertyValueMapper {
    SimpleDateFormat in;
    SimpleDateFormat out;

    @Override
    public void init(Properties props, String propertyPrefix) {
        // For example, inputformat dd.MM.yyyy and outputformat yyyy/MM/dd turn 31.12.2015 into
        // 2015/12/31; a missing property makes the SimpleDateFormat constructor throw.
        this.in = new SimpleDateFormat(props.getProperty(propertyPrefix+".inputformat"));
        this.out = new SimpleDateFormat(props.getProperty(propertyPrefix+".outputformat"));
    }

    @Override
    public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
        String currVal = (String)dbo.get(propName);
        if(currVal != null) {
            Date thisDate;
            try {
                thisDate = in.parse(currVal);
            }
            catch (ParseException pe) {
                LogManager.getLogger(DateReformatMapper.class).error("Error parsing input date format: "+currVal+" with format pattern: "+in.toPattern(), null, null);
                return currVal;
            }
            return out.format(thisDate);
        }
        return currVal;
    }
}
