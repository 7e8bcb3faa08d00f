/*
 * Splits one string field on a separator and writes the pieces, in order, into a configured list
 * of properties on the same document. init reads the separator and the property list. The property
 * list is itself split on that separator. mapValue returns the field's value after the writes.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

public class SplitToMultiplePropertyMapper extends AbstractPropertyValueMapper {
	String[] splitProps;
	String separator=",";

    public void init(Properties props, String propertyPrefix)  throws ValueMapperException {
  
    	try {
    		if (props.containsKey(propertyPrefix+".separator"))
    			separator=props.getProperty(propertyPrefix+".separator");
    		String propList=props.getProperty(propertyPrefix+".proplist");
    		// The same regex separator splits the property list, so with ";" the list "a;b" names
    		// two properties. A missing proplist throws here and becomes a ValueMapperException.
    		splitProps=propList.split(separator);
		} catch (Exception exc) {
			throw new ValueMapperException("Invalid configuration for "+this.getClass().getName());
		}
    }

    // splits the value and stores each part in the configured properties of the same object
    public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
    	String val = (String) dbo.get(propName);
    	// A null value leaves the document untouched.
    	if (val == null) return null;
    	String[] valList = val.split(separator);
    	try {
    		// The counts must match exactly; "x,y,z" fails with two properties, and "x,y," passes
    		// because split drops the trailing empty part.
    		if (splitProps.length != valList.length) throw new Exception ("Array length mismatch");
			for (int i=0; i <splitProps.length; i++) {
				dbo.put(splitProps[i], valList[i]);
			}
	    	
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Error transforming '"+propName+"'. Value="+val);
		}
    	
    	// Re-reads the field, so if propName is one of the split properties, the returned value is
    	// its new piece.
    	return (String) dbo.get(propName);
    }
  
}
