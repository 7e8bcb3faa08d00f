package com.weldero.monorail.repositorytools;

public class HexIDProvider implements IIDProvider {
	long _counter = 0;
	String _prefix = "";
	int _width = 8;

	// Generate HEX IDs starting with zero, no common prefix
	public HexIDProvider()	{
	}

	// Generate HEX IDs starting with a specific number, no common prefix
	public HexIDProvider(long startPoint)	{
		_counter = startPoint;
	}

	// Generate HEX IDs starting with a specific number, with a common prefix
	public HexIDProvider(long startPoint, String prefix)	{
		_counter = startPoint;
		_prefix = prefix;
	}

	// Generate HEX IDs starting with a specific number, with a common prefix, and pad them out to a predetermined length
	public HexIDProvider(long startPoint, String prefix, int width)	{
		_counter = startPoint;
		_prefix = prefix;
		_width = width;
	}
	
	/**
	 * Uses the current value and then advances. For example, start 255 with prefix "D" and width 4
	 * gives D00ff, then D0100; the hex digits are lower case.
	 */
	public String getID() {
		String hx = Long.toHexString(_counter);
		_counter++;
		return _prefix + getPaddedHexString(hx);
	}

	/**
	 * Left-pads with zeros by taking the last _width characters, e.g. "0000" + "ff" gives "00ff".
	 */
	private String getPaddedHexString(String hx)	{
		String padding = "0000000000000000".substring(0, _width);
		return (padding + hx).substring(hx.length());
	}

	public int getIDCount() {
		return -1;
	}

	public boolean replenish(int idCount) {
		return true;
	}
}
