/*
 * Converts the date-time string of the single attribute propName from a source time zone to a
 * target time zone, with both zones and the dateNull replacement read in init. The result is only
 * returned; dbo itself is never written. A matching value is parsed in the source zone and printed
 * in the target zone. A value flagged by DateConstants.valueIsNull becomes nulldate, and any other
 * value is returned as read.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.commons.DateConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;

/** Mapper implementation that converts the date value of a single attribute from
 *  a source time zone to a target time zone.
 */
public class DateTimeZoneAdjustmentSingleAttributeMapper extends AbstractPropertyValueMapper {

  String nulldate;
  Pattern datePattern;
  SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  Calendar cal = Calendar.getInstance(); 
  TimeZone sourceTimeZone;
  TimeZone targetTimeZone;
  
  @Override
  public void init(Properties props, String propertyPrefix) 
  throws ValueMapperException {
      String stz = props.getProperty(propertyPrefix + ".sourceTimeZone");
      String ttz = props.getProperty(propertyPrefix + ".targetTimeZone");
      sourceTimeZone = TimeZone.getTimeZone(stz);
      targetTimeZone = TimeZone.getTimeZone(ttz);
      nulldate = props.getProperty(propertyPrefix + ".dateNull");
  }

  
  @Override
  public String mapValue(DB db, DBObject dbo, String propName) 
  throws ValueMapperException {     
      // A null value fails the instanceof test and is returned as null.
      Object value = dbo.get(propName);
      
      if(value instanceof String) {
          String thisValue = (String)value;
          if(thisValue.matches("^[0-9][0-9][0-9][0-9]/[0-9][0-9]/[0-9][0-9] [0-9][0-9]:[0-9][0-9]:[0-9][0-9]$")) {
              if(!DateConstants.valueIsNull(thisValue)) {
                  try {
                      cal.setTimeZone(sourceTimeZone);
                      // Both formatter zone switches must come in this order: source for parsing,
                      // target for formatting, e.g. UTC to Europe/Berlin in January turns
                      // 2015/01/15 10:00:00 into 2015/01/15 11:00:00.
                      fmtr.setTimeZone(sourceTimeZone);
                      cal.setTime(fmtr.parse(thisValue));
                      fmtr.setTimeZone(targetTimeZone);
                      String newValue = fmtr.format(cal.getTime());
                      // Only the local value changes; the caller gets the converted string through
                      // the return.
                      value = newValue;
                      LogManager.getLogger(DateTimeZoneAdjustmentSingleAttributeMapper.class).debug("Replacing datetime value for property'" + 
                                             propName + "': '" + thisValue + "' with '" + newValue + "'", null, null);
                  }
                  catch (ParseException pe) {
                      pe.printStackTrace();
                      throw new ValueMapperException("Error parsing date value '" + thisValue + "' for property name '" + propName + "'");
                  }
              }
              else {
                  LogManager.getLogger(DateTimeZoneAdjustmentSingleAttributeMapper.class).debug("Replacing datetime value for property'" + 
                                           propName + "': '" + thisValue + "' with '" + nulldate + "'", null, null);
                  // nulldate is null when no dateNull property was set, so the method then returns
                  // null.
                  value = nulldate;
              }
          }
      }

      return (String)value;
  }



}
