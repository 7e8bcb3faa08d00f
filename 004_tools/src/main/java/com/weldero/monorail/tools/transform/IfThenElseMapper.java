/*
 * Picks a value for a property from a condition set up in Properties. init reads a test property
 * name, a test value and a true and a false outcome under a key prefix. mapValue then tests the
 * current object's test property and returns the chosen outcome. Each outcome is a literal value,
 * another property of the same object, or a nested mapper built by class name and initialised
 * under the prefix plus ".true" or ".false". init must run before mapValue, which reads only the
 * fields init set and returns the value without writing it into the object.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IfThenElseMapper extends AbstractPropertyValueMapper {    
    // Logging
    public final Logger LOGGER = LogManager.getLogger(getClass());
    
    // Test Property Name
    String testPropName; 
    
    // Test Property Value (target value)
    String testPropValue; 
    
    // True Value, Property or Mapper
    String trueValue, trueProp;
    AbstractPropertyValueMapper trueMapper;
    
    // False Value, Property or Mapper
    String falseValue, falseProp;
    AbstractPropertyValueMapper falseMapper;
    
    /**
     * Set only when the test value is BLANK in any case; testValue then ignores the literal text
     * and matches a null, empty or single-space value.
     */
    boolean testForBlank = false;
    
    @Override
    public void init(Properties props, String propertyPrefix) throws ValueMapperException {
        // Every key is the prefix plus a fixed suffix; with prefix "m" the test property name is
        // read from "m.testpropname".
        testPropName = props.getProperty(propertyPrefix + ".testpropname");
        if (testPropName == null) {
            throw new ValueMapperException("Testing Property Name not set!");
        }
        
        testPropValue = props.getProperty(propertyPrefix + ".testpropvalue");
        if (testPropValue == null) {
            throw new ValueMapperException("Testing Property Value not set!");
        } else if (testPropValue.equalsIgnoreCase("NULL")) {
            testPropValue = null;
        } else if (testPropValue.equalsIgnoreCase("BLANK")) {
            testForBlank = true;
        }
        
        trueValue = props.getProperty(propertyPrefix + ".true.value");
        // For the true outcome a literal value wins, then a mapper class, then a property name.
        // One of the three is required, which is why mapValue can call trueMapper without a null
        // check.
        if (trueValue == null) {
            String trueMapperClass = props.getProperty(propertyPrefix + ".true.mapperclass");
            if (trueMapperClass == null) {
                // True is not a value or a class, must be a property
                trueProp = props.getProperty(propertyPrefix + ".true.propname");
                if (trueProp == null) {
                    throw new ValueMapperException("Test True Value/Property/MapperClass not set!");
                }
            } else {
                try {
                    // The nested mapper reads its own keys under prefix plus ".true", e.g.
                    // "m.true.testpropname" for a nested IfThenElseMapper. Any failure in loading
                    // or init is rethrown as ValueMapperException naming the class.
                    trueMapper = (AbstractPropertyValueMapper) Class.forName(trueMapperClass).newInstance();
                    trueMapper.init(props, propertyPrefix + ".true");
                } catch (Exception tme) {
                    tme.printStackTrace();
                    throw new ValueMapperException("Error initiating true mapper class: " + trueMapperClass);
                }
            }
        }
        
        falseValue = props.getProperty(propertyPrefix + ".false.value");
        // The false outcome keeps the same order of value, mapper class and property name, but all
        // three may be absent.
        if (falseValue == null) {
            String falseMapperClass = props.getProperty(propertyPrefix + ".false.mapperclass");
            if (falseMapperClass != null) {
                try {
                    falseMapper = (AbstractPropertyValueMapper) Class.forName(falseMapperClass).newInstance();
                    falseMapper.init(props, propertyPrefix + ".false");
                } catch (Exception fme) {
                    fme.printStackTrace();
                    throw new ValueMapperException("Error initiating false mapper class: " + falseMapperClass);
                }
            } else {
                // False is not a value or a class, must be a property
                falseProp = props.getProperty(propertyPrefix + ".false.propname");
                // It's OK not to have a false propname.  In this case the existing value is simply left untouched
            }
        }
    }
    
    @Override
    public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
        String currValue;
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[IfThenElse] Test: " + testPropName + "=" + testPropValue, null, null);
        }
        // The test property's value is compared either with the literal test value or, for a test
        // value starting with $, with another property of the same object.
        if (testValue(sourceAttribute(dbo), targetAttribute(dbo))) {
            if (trueValue != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: true, setting " + propName + "=" + trueValue, null, null);
                }
                currValue = trueValue;
            } else if (trueProp != null) {
                currValue = (String) dbo.get(trueProp);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: true, setting " + propName + "=" + currValue, null, null);
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: true, applying mapper", null, null);
                }
                currValue = trueMapper.mapValue(db, dbo, propName);
            }
        } else {
            if (falseValue != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: false, setting " + propName + "=" + falseValue, null, null);
                }
                currValue = falseValue;
            } else if (falseProp != null) {
                currValue = (String) dbo.get(falseProp);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: false, setting " + propName + "=" + currValue, null, null);
                }
            } else if (falseMapper != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: false, applying mapper", null, null);
                }
                currValue = falseMapper.mapValue(db, dbo, propName);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[IfThenElse] Result: false, no modification applied", null, null);
                }
                // With no false outcome set, the property's own current value is returned, so the
                // result equals what the object already holds.
                currValue = (String) dbo.get(propName);
            }
        }

        return currValue;
    }
    
    // Handle different match types (against value, blank or null)
    private boolean testValue(String sourceValue, String targetValue) {
        if (testPropValue == null) {
            return sourceValue == null;
        } else if (testForBlank) {
            return sourceValue == null || 
                    sourceValue.length() == 0 || 
                    sourceValue.equals(" ");
        } else {
            // Plain comparison is case-sensitive and needs a non-null source, so with test value
            // "$other" and both properties absent the test is false.
            return sourceValue != null && sourceValue.equals(targetValue);
        }
    }
    
    private String targetAttribute(DBObject dbo) {
        // A leading $ names a property: "$status" compares against the object's "status" value.
        // The null check covers the NULL case, which testValue decides without using the target.
        if (testPropValue != null && testPropValue.startsWith("$")) { // Test Value is a Property
            return (String) dbo.get(testPropValue.substring(1));
        } else { // Compare attribute value to literal test value string
            return testPropValue;
        }
    }
    
    private String sourceAttribute(DBObject dbo) {
        return (String) dbo.get(testPropName);
    }
}
