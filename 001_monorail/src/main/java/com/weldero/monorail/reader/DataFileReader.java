package com.weldero.monorail.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/** Reads a delimited data file.
 * Converts each row of data into a hashmap of <name,value> pairs.
 */
public class DataFileReader {
	
	Reader _rdr = null;
	BufferedReader _buff = null;
	String[] _headings = null;
	/**
	 * split() takes a regex, so the pipe is wrapped in a class to match it literally. A custom
	 * separator must be given in regex form as well.
	 */
	String _sep = "[|]";
	int _fieldCount = -1;
	
	public DataFileReader(Reader rdr) {
		_rdr = rdr;
		_buff = new BufferedReader(rdr);
		try {
			String headerLine = _buff.readLine();
			// Only one leading "#" comment line is skipped.
			if(headerLine != null && headerLine.startsWith("#")) {
				headerLine = _buff.readLine();
			}
			// An empty input, or one holding only the comment line, has no header and no rows.
			if(headerLine != null) {
				_headings = headerLine.split(_sep, -1);
				_fieldCount = _headings.length;
			}
		} catch (IOException ioe) {
			// A read failure stops construction, so no reader is left without headings.
			throw new IllegalStateException("Data File Error: unable to read header", ioe);
		}
	}
	
	public DataFileReader(Reader rdr, String sep) {
		_sep = sep;
		_rdr = rdr;
		_buff = new BufferedReader(rdr);
		try {
			String headerLine = _buff.readLine();
			if(headerLine != null && headerLine.startsWith("#")) {
				headerLine = _buff.readLine();
			}
			if(headerLine != null) {
				_headings = headerLine.split(_sep, -1);
				_fieldCount = _headings.length;
			}
		} catch (IOException ioe) {
			throw new IllegalStateException("Data File Error: unable to read header", ioe);
		}
	}
	
	//return hashmap of name,value pairs for this row
    public HashMap<String,String> readRow() throws DataFileReaderException {
		if(_buff == null) {
			return null;
		}
        HashMap<String,String> row = null;
		String thisRow = null;
		try {
			thisRow = _buff.readLine();
		} catch (IOException ioe) {
			// A read failure is reported to the caller, so it is not mistaken for end of file.
			throw new DataFileReaderException("Data File Error: read failure: " + ioe.getMessage());
		}
        if(thisRow != null) {
			row = new HashMap<String,String>();
			String[] values = thisRow.split(_sep, -1);
			// A negative limit keeps trailing empty strings, so "a|b|" yields 3 values.
			if(values.length != _fieldCount) {
				throw new DataFileReaderException("Data File Error: field count mismatch on line: " + thisRow);
			}
			for(int i=0;i<values.length;i++) {
				row.put(_headings[i],values[i]);
			}
		}
        return row;
    }
    
    public void close() {
    	if(_rdr != null) {
    		try {
				// Closes the caller's Reader, which also ends the BufferedReader wrapped around
				// it.
				_rdr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
	//return headings
    public String[] getHeadings() {
        return _headings;
    }
    
    //allow access to the count
	public int getHeadingCount() {
		return _fieldCount;
	}

	//allow access by numeric index
	public String getHeading(int ix) {
		if(_headings != null)
			return _headings[ix];
		else
			return null;
	}

	//allow check to see if column exists
	public boolean hasHeading(String heading) {
		if(_headings != null) {
			for(String hdg : _headings) {
				if(hdg.equals(heading)) {
					return true;
				}
			}
		}
		return false;
	}
}
