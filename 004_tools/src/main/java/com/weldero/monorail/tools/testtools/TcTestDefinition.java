/*
 * Describes one test read from properties under a prefix: a description, a method name, and
 * comma-separated lists of input and output field names. getInputs and getOutputs turn a
 * ComboObject into text with one "name=value" line per listed field, in list order. Each value
 * comes from the single object when it holds that key, and otherwise from the repeating part's
 * value list for that field.
 */
package com.weldero.monorail.tools.testtools;

import com.mongodb.DBObject;
import com.weldero.monorail.tools.transform.engine.ComboObject;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * TcTestDefinition holds all definitions for each test to run on the data
 */

public class TcTestDefinition {

  String description;
  String methodName;
  List<String> inputFields;
  List<String> outputFields;

  /*
   * Constructors
   */

  public TcTestDefinition(Properties p, String prefix) {

    // Keys are the prefix plus a suffix, so prefix "test.0" reads "test.0.description". Missing
    // description or method keys leave those fields null, but a missing showinputs or showoutputs
    // key throws a NullPointerException when split.
    setDescription(p.getProperty(prefix + ".description"));
    setMethodName(p.getProperty(prefix + ".method"));
    setInputFields(p.getProperty(prefix + ".showinputs"));
    setOutputFields(p.getProperty(prefix + ".showoutputs"));

  }

  /*
   * Getters and setters
   */

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public List<String> getInputFields() {
    return inputFields;
  }

  public void setInputFields(List<String> inputFields) {
    this.inputFields = inputFields;
  }

  public void setInputFields(String s) {
    // Parts are not trimmed, so "a, b" gives ["a", " b"]; Arrays.asList returns a fixed-size list
    // backed by the split array.
    inputFields = Arrays.asList(s.split(","));
  }

  public List<String> getOutputFields() {
    return outputFields;
  }

  public void setOutputFields(List<String> outputFields) {
    this.outputFields = outputFields;
  }

  public void setOutputFields(String s) {
    outputFields = Arrays.asList(s.split(","));
  }

  /*
   * Other functions
   */

  public String getInputs(ComboObject cbo) {

    StringBuffer sb = new StringBuffer();

    DBObject dbo = cbo.getSingle();

    for (String fn : inputFields) {
    	
    	// A key present in the single object wins even when its stored value is null, which prints
    	// as "fn=null".
    	if(dbo.keySet().contains(fn)){
    		sb.append(fn + "=" + dbo.get(fn) + "\n");
    	}
    	else
    	{
    		// Any field not found as a key of the single object is looked up in the repeating part
    		// instead.
    		sb.append(fn + "=" + cbo.getRepeating().getValueList(fn) + "\n");
    	}

    }

    return sb.toString();

  }

  public String getOutputs(ComboObject cbo) {

    StringBuffer sb = new StringBuffer();

    DBObject dbo = cbo.getSingle();

    for (String fn : outputFields) {

    	if(dbo.keySet().contains(fn)){
    		sb.append(fn + "=" + dbo.get(fn) + "\n");
    	}
    	else
    	{
    		sb.append(fn + "=" + cbo.getRepeating().getValueList(fn) + "\n");
    	}
   
    }

    return sb.toString();

  }

}
