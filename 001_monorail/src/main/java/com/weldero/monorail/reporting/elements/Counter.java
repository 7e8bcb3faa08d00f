/*
 * Mutable long counter used as a named statistic. Its arithmetic wraps on overflow like any Java
 * long, and copy() gives an independent counter with the same value.
 */
package com.weldero.monorail.reporting.elements;

public class Counter {

	long value = 0;
	
	public Counter()	{
	}

	public Counter(long initValue)	{
		value = initValue;
	}
	
	public void setValue(long newValue)	{
		value = newValue;
	}
	
	public void add(long offset)	{
		value += offset;
	}
	
	/**
	 * Adds the other counter's current value; the argument must not be null.
	 */
	public void add(Counter addOn) {
		value += addOn.getValue();
	}
	
	public void subtract(long offset)	{
		value -= offset;
	}
	
	public void subtract(Counter takeOff) {
		value -= takeOff.getValue();
	}

	public void increment()	{
		value++;
	}

	public void decrement()	{
		value--;
	}
	
	public long getValue()	{
		return value;
	}
	
	public String toString()	{
		return "" + value;
	}

	public Counter copy()	{
		return new Counter(getValue());
	}
	
}
