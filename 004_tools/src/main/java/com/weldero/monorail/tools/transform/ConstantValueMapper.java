package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Returns one fixed value for every row. DATE(NOW) and DATE(TODAY) are resolved once in init, so
 * all rows get the same timestamp.
 */
public class ConstantValueMapper extends AbstractPropertyValueMapper {

	String value = null;
	long counter = 0;
	SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");	// TODO - should be configurable
	
	public static final String DATE_NOW = "DATE(NOW)";
	public static final String DATE_TODAY = "DATE(TODAY)";
	public static final String DATE_TOMORROW = "DATE(TOMORROW)";
	
	
	/**
	 * Configuration example:
	 * 	xyz.constantvalue=value		replaced values are DATE(NOW) and DATE(TODAY)
	 */
	@Override
	public void init(Properties props, String propertyPrefix)
			throws ValueMapperException {
		
		// Check for valid value
		value = props.getProperty(propertyPrefix+".constantvalue");
		if (value==null) throw new ValueMapperException("Constant value ("+"." +"constantvalue) must be defined in transform properties file!");
		
		// Check for date replacement
		if (value.equals(DATE_NOW)) {
			value = fmtr.format(new Date());
		}
		else if (value.equals(DATE_TODAY)) {
			Calendar cal = Calendar.getInstance();
			// Time fields are zeroed, so the formatted value ends in 00:00:00.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			value = fmtr.format(cal.getTime());
		}
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {
		++counter;
		if (value==null) throw new ValueMapperException("Constant value not set for property '"+propName+"'");
		
		// For repeating rows only the first one (i_position -1) gets the value,
		//    other rows return null.
		if (dbo.containsField("i_position")) {
			// i_position is held as a string. Only the first repeating row ("-1") gets the value.
			if (((String)dbo.get("i_position")).equals("-1") ) {
				return value;
			}
			else return null;
		}
		else return value;
	}	// end of mapValue()
}
