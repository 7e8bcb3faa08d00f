package com.weldero.monorail.api.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is a very simple class that accepts a date in yyyy/MM/dd HH:mm:ss format.  It outputs a date in the targetTZName time zone in the same format.
 *
 */
public class TimeZoneShifter
{
	/**
	 * Read only when a shifter is constructed, so set both names before creating one. A null name
	 * means UTC.
	 */
	public static String sourceTZName = null;
	public static String targetTZName = null;

	TimeZone sourceTZ;
	TimeZone targetTZ;

	Calendar cal = Calendar.getInstance();

	public TimeZoneShifter()
	{
		// Initialize the TimeZone instances from the Strings
		this.sourceTZ = this.getTimeZoneForName(TimeZoneShifter.sourceTZName);
		this.targetTZ = this.getTimeZoneForName(TimeZoneShifter.targetTZName);
	}

	/**
	 * Retrieve a TimeZone for a given String name of a TimeZone.  Available TimeZone names can be found in TimeZone.getAvailableIDs()
	 */
	private TimeZone getTimeZoneForName(String name)
	{
		if (name != null)
		{
			// TimeZone.getTimeZone returns GMT for an unknown ID rather than failing.
			return TimeZone.getTimeZone(name);
		}
		else
		{
			return TimeZone.getTimeZone("UTC");
		}
	}

	public String shiftDateTime(Date in) throws ParseException
	{
		SimpleDateFormat formatterSource = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (this.targetTZ == null || this.sourceTZ == null)
		{
			return (formatterSource.format(in));
		}
		else
		{
			// The date is formatted in the JVM default zone, then reparsed as wall-clock time in
			// the source zone.
			return shiftDateTime(formatterSource.format(in));
		}
	}

	/**
	 * Reads the string as time in sourceTZ and writes the same instant in targetTZ, e.g. 12:00:00
	 * UTC becomes 21:00:00 in Asia/Tokyo. Shares cal, so one instance must not be used from
	 * several threads.
	 */
	public String shiftDateTime(String in) throws ParseException
	{
		SimpleDateFormat fmtr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		cal.setTimeZone(this.sourceTZ);
		fmtr.setTimeZone(this.sourceTZ);
		cal.setTime(fmtr.parse(in));
		fmtr.setTimeZone(this.targetTZ);
		return (fmtr.format(cal.getTime()));
	}
}
