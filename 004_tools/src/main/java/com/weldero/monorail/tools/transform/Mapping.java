package com.weldero.monorail.tools.transform;

/**
 * A pair of simple values: an old value and the new value that replaces it.
 */
public class Mapping {

	String oldValue;
	String newValue;

	public Mapping() {
	}

	public Mapping(String oldValue, String newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	/**
	 * True when a new value is set and differs from the old one.
	 */
	public boolean hasValueChange() {
		return newValue != null && !newValue.equals(oldValue);
	}
}
