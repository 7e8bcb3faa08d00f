package com.weldero.monorail.injector.defaults;

/**
 * One default of a defaults_<type>.properties file. A value written as "override:<value>" is
 * applied in place of the object's own value; any other value only fills a missing one.
 */
public class DefaultValue {

	public static final String OVERRIDE_PREFIX = "override:";

	private String value;
	private boolean override;

	public DefaultValue(String rawValue) {
		override = rawValue.startsWith(OVERRIDE_PREFIX);
		value = override ? rawValue.substring(OVERRIDE_PREFIX.length()) : rawValue;
	}

	public String getValue() {
		return value;
	}

	public boolean isOverride() {
		return override;
	}

	public String toString() {
		return value;
	}
}
