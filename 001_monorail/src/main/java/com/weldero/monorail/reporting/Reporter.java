/*
 * Writes a plain-text run report to a file in the working directory, named after the given class
 * and its start time. Every write goes through write(String), which does nothing if the file
 * failed to open. Call close() last: it adds the end line, flushes and closes the file.
 */
package com.weldero.monorail.reporting;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Reporter {
	
	String rptName;
	FileWriter wr;
	
	public Reporter(Class c)	{
		String fullClassName = c.getName();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		
		String className;
		// Strip the package from the name
		int p = fullClassName.lastIndexOf(".");
		if (p == -1)	{
			className = fullClassName;
		} else	{
			className = fullClassName.substring(p+1);
		}
		Date d = new Date();
		// For example, class a.b.Loader gives Report-Loader-yyyy-MM-dd HH-mm-ss.txt, with the
		// start time filled in.
		rptName = "Report-" + className + "-" + fmt.format(d) + ".txt"; 
		try {
			wr = new FileWriter(rptName);
			writeln("Starting process: " + d);
		} catch (IOException ioe)	{
			System.err.println("Error opening report file (" + rptName + "):" + ioe.getMessage());
		}
	}
	
	public void write(String s)	{
		if (wr == null) return;
		try {
			wr.write(s);
		} catch (IOException ioe)	{
			System.err.println("Error writing to report file (" + rptName + "):" + ioe.getMessage());
		}
	}

	public void write(long l)	{
		write("" + l);
	}

	public void write(int i)	{
		write("" + i);
	}

	public void write(Date d)	{
		write(d.toString());
	}
	
	public void writeln(String s)	{
		write(s + "\r\n");
	}
	
	public void writeln(long l)	{
		writeln("" + l);
	}

	public void writeln(int i)	{
		writeln("" + i);
	}

	public void writeln(Date d)	{
		writeln(d.toString());
	}
	
	public void close()	{
		if (wr == null) return;
		// The try-with-resources closes the writer after the end line is written and flushed.
		try (FileWriter w = wr) {
			writeln("Ending process: " + new Date());
			wr.flush();
		} catch (IOException ioe)	{
			System.err.println("Error closing report file: " + ioe.getMessage());
		}
		
	}
	
	
}
