/*
 * Holds one named content attribute whose value is a string, number or date, tagged with a type
 * code that Content.write copies into its repeating rows.
 */
package com.weldero.monorail.api;

import java.util.Date;

public class ContentAttribute {
	/**
	 * Type codes set by the single-value constructors: 2 for a string, 5 for a number, 4 for a
	 * date.
	 */
	public static final int CATTR_DATA_TYPE_STRING = 2;
	public static final int CATTR_DATA_TYPE_DOUBLE = 5;
	public static final int CATTR_DATA_TYPE_DATE = 4;
	String name;
	/**
	 * Defaults apply to the values a constructor leaves unset: " " for the string, 0 for the
	 * number, null for the date.
	 */
	String stringValue=" ";
	double numValue = 0;
	Date dateValue=null;
	int dataType;
	
	/**
	 * Takes the type code as given, and widens the float value to the double field.
	 */
	public ContentAttribute(String name, String stringValue, float numValue,
			Date dateValue, int dataType) {
		super();
		this.name = name;
		this.stringValue = stringValue;
		this.numValue = numValue;
		this.dateValue = dateValue;
		this.dataType = dataType;
	}
	public ContentAttribute(String name, String stringValue) {
		this.name = name;
		this.stringValue = stringValue;
		this.dataType = CATTR_DATA_TYPE_STRING;
	}
	public ContentAttribute(String name, double numValue) {
		this.name = name;
		this.numValue = numValue;
		this.dataType = CATTR_DATA_TYPE_DOUBLE;
	}
	public ContentAttribute(String name, Date dateValue) {
		this.name = name;
		this.dateValue = dateValue;
		this.dataType = CATTR_DATA_TYPE_DATE;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStringValue() {
		return stringValue;
	}
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	public double getNumValue() {
		return numValue;
	}
	public void setNumValue(float numValue) {
		this.numValue = numValue;
	}
	public Date getDateValue() {
		return dateValue;
	}
	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	
}
