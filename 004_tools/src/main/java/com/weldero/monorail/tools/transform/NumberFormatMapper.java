/*
 * Reformats a numeric string property with a DecimalFormat pattern read from configuration. init
 * must run first, since it builds the formatter and reads the optional target. With a target, the
 * formatted text is written there and the original value is returned; without one, the formatted
 * text replaces the value.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumberFormatMapper extends AbstractPropertyValueMapper {

	NumberFormat nf;
	String target = null;
	Logger lgr;
	
	public NumberFormatMapper() {
		super();
		lgr = LogManager.getLogger(this.getClass());
	}
	
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		lgr.info("Initializing NumberFormatMapper...");
		
		String format = props.getProperty(propertyPrefix + ".format");
		if (format == null) {
			lgr.error("Invalid transform configuration: " + propertyPrefix + ".format is missing");
			throw new ValueMapperException("Invalid transform configuration: " + propertyPrefix + ".format is missing");
		}
		// An invalid pattern makes DecimalFormat throw IllegalArgumentException here, which is not
		// turned into a ValueMapperException.
		nf =  new DecimalFormat(format);
		target = props.getProperty(propertyPrefix + ".target");
	}

	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {
		String currValue = (String) dbo.get(propName);
		try {
			// For example, the value "1234.5" with the pattern "#,##0.00" becomes "1,234.50" in an
			// English locale. A null or non-numeric value throws, and the catch below reports it
			// as a ValueMapperException.
			Double currDbl = Double.parseDouble(currValue);
			String formattedValue = nf.format(currDbl);
			if (target != null) {
				dbo.put(target, formattedValue);
			}
			else {
				currValue = formattedValue;
			}
		}
		catch (Exception exc) {
			lgr.error("Error formating property " + propName + " for object: " + (String) dbo.get("r_object_id"));
			throw new ValueMapperException("Error formating property " + propName + " for object: " + (String) dbo.get("r_object_id"));
		}
		return currValue;
	}
}
