/*
 * Shared keys: the default-options property name and a version label.
 */
package com.weldero.monorail.commons;

public class EMAConstants
{
	public static final String OPT_DEFAULTS = "options.default";
	public static final String VERSION = "16.5.0";
}
