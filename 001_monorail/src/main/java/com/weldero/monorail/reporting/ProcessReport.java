/*
 * Empty class: it holds no state and has only a no-argument constructor.
 */
package com.weldero.monorail.reporting;

public class ProcessReport {
	
	public ProcessReport()	{
	}

}
