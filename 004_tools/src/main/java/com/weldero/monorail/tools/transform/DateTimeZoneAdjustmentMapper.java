/*
 * Converts every date-time string in an object from a source time zone to a target time zone, with
 * both zones and the dateNull replacement read in init. mapValue scans all attributes, not only
 * propName, and rewrites in place each String shaped like yyyy/MM/dd HH:mm:ss by parsing it in the
 * source zone and printing the same instant in the target zone. It then returns propName's value
 * after the rewrite. The formatter and calendar are fields reused across calls.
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

/** Mapper implementation that converts the date values in an object from
 *  a source time zone to a target time zone.
 */
public class DateTimeZoneAdjustmentMapper extends AbstractPropertyValueMapper {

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
      // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a misspelt zone converts
      // silently instead of failing.
      sourceTimeZone = TimeZone.getTimeZone(stz);
      targetTimeZone = TimeZone.getTimeZone(ttz);
      nulldate = props.getProperty(propertyPrefix + ".dateNull");
  }

  
  @Override
  public String mapValue(DB db, DBObject dbo, String propName) 
  throws ValueMapperException {      
      
      for(String thisPropName : dbo.keySet()) {
          Object value = dbo.get(thisPropName);
          if(value instanceof String) {
              String thisValue = (String)value;
              // Only this exact digit layout is touched; other strings and non-String values are
              // left as they are.
              if(thisValue.matches("^[0-9][0-9][0-9][0-9]/[0-9][0-9]/[0-9][0-9] [0-9][0-9]:[0-9][0-9]:[0-9][0-9]$")) {
                  if(!DateConstants.valueIsNull(thisValue)) {
                      try {
                          cal.setTimeZone(sourceTimeZone);
                          // The formatter's zone must be set to the source zone before parsing and
                          // switched to the target zone before formatting. With source
                          // America/New_York and target UTC, 2015/01/15 10:00:00 becomes
                          // 2015/01/15 15:00:00.
                          fmtr.setTimeZone(sourceTimeZone);
                          cal.setTime(fmtr.parse(thisValue));
                          fmtr.setTimeZone(targetTimeZone);
                          String newValue = fmtr.format(cal.getTime());
                          dbo.put(thisPropName, newValue);
                          LogManager.getLogger(DateTimeZoneAdjustmentMapper.class).debug("Replacing datetime value for property'" + 
                                                 thisPropName + "': '" + thisValue + "' with '" + newValue + "'", null, null);
                      }
                      catch (ParseException pe) {
                          pe.printStackTrace();
                          // Attributes already converted earlier in the loop stay changed in dbo
                          // when this is thrown.
                          throw new ValueMapperException("Error parsing date value '" + thisValue + "' for property name '" + thisPropName + "'");
                      }
                  }
                  else {
                      LogManager.getLogger(DateTimeZoneAdjustmentMapper.class).debug("Replacing datetime value for property'" + 
                                               thisPropName + "': '" + thisValue + "' with '" + nulldate + "'", null, null);
                      // Unlike the hour-offset mapper, this branch writes nulldate even when no
                      // dateNull property was set, which puts null into the attribute.
                      dbo.put(thisPropName, nulldate);
                  }
              }
          }
      }

      return (String)dbo.get(propName);
  }



}
