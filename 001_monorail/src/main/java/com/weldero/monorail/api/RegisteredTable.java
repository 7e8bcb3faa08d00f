/*
 * Collects rows of string values in memory under a fixed list of column names, then saves them as
 * documents in a MongoDB collection. Rows can come from comma-separated strings, arrays, lists,
 * maps, MongoDB objects, JDBC result sets, IDfCollection results, or a SQL query run on a JDBC
 * connection. Every path ends by appending a List<String> to rows, with date and timestamp values
 * turned into text by the shared formatter first. write() pairs each row's values with colNames by
 * position, so values must be given in column order and write() must come after the inserts.
 */
package com.weldero.monorail.api;

import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.common.IDfAttr;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RegisteredTable {

	/**
	 * Shared by every insert path and by formatTime; the pattern gives a four-digit year, a
	 * slash-separated date and a 24-hour time.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	DB parentDB = null;
	String tableName;
	/**
	 * Rows stay in memory until write(), and write() does not clear them, so a second call stores
	 * the same rows again.
	 */
	List<List<String>> rows = new ArrayList<List<String>>();
	/**
	 * Column order gives each row position its meaning for insert(Map), insert(DBObject) and
	 * write().
	 */
	List<String> colNames;

	public RegisteredTable(EMAFactory f, String name, String cols) {
		setDBConnection(f._db);
		setTableName(name);
		setColumnNames(cols);
	}

	public RegisteredTable(EMAFactory f, String name, String cols[]) {
		setDBConnection(f._db);
		setTableName(name);
		setColumnNames(cols);
	}

	public RegisteredTable(EMAFactory f, String name, List<String> cols) {
		setDBConnection(f._db);
		setTableName(name);
		setColumnNames(cols);
	}

	private void setTableName(String name) {
		this.tableName = name;
	}

	private void setDBConnection(DB db) {
		this.parentDB = db;
	}

	private void setColumnNames(String cols[]) {
		setColumnNames(Arrays.asList(cols));
	}

	/**
	 * Splits on commas without trimming, so "a, b" yields the names "a" and " b".
	 */
	private void setColumnNames(String cols) {
		setColumnNames(cols.split(","));
	}

	private void setColumnNames(List<String> cols) {
		this.colNames = cols;
	}

	/**
	 * String.split drops trailing empty fields, so "x,y," gives only two values; write() needs at
	 * least as many values per row as there are column names.
	 */
	public void insert(String vals) {
		insert(vals.split(","));
	}

	public void insert(String[] vals) {
		insert(Arrays.asList(vals));
	}

	/**
	 * Rewrites the caller's list in place: any entry equal to "null", ignoring case, becomes a
	 * real null, so "a,NULL,b" is stored as [a, null, b]. The list itself is kept rather than
	 * copied, so later changes by the caller show up in the row.
	 */
	public void insert(List<String> vals) {

		for (int i = 0; i < vals.size(); i++) {
			if (null != vals.get(i))
				if (vals.get(i).equalsIgnoreCase("null"))
					vals.set(i, null);
		}
		
		this.rows.add(vals);
	}

	public void insert(Map<String, String> vals) {

		// Builds the row in colNames order; keys that are not column names are ignored, and absent
		// columns get null.
		List<String> newRow = new ArrayList<String>();
		
		for (String col : this.colNames)
			if (vals.containsKey(col))
				newRow.add(vals.get(col));
			else 
				newRow.add(null);

		this.rows.add(newRow);
	}

	public void insert(DBObject dbo) {

		List<String> newRow = new ArrayList<String>();
		
		// Missing fields become null, java.util.Date values go through the shared formatter, and
		// any other value is stored through string concatenation.
		for (String col : this.colNames) {
			Object o = dbo.get(col);
			if (o == null)
				newRow.add(null);
			else if (o instanceof java.util.Date) {
				newRow.add(formatter.format(o));
			} else
				newRow.add("" + o);
		}
		
		this.rows.add(newRow);
	}
	
	
	/**
	 * Reads only the row the cursor is on now and never calls next(), so the caller must position
	 * rs first. A SQLException is printed and the row is skipped, because rows.add runs only after
	 * every column has been read.
	 */
	public void insert(ResultSet rs) {
		  try {
		    ResultSetMetaData md = rs.getMetaData();
		    int colCount = md.getColumnCount();
		    
		    // First, check datatype of every column and store it in an array (JDBC columns are 1-based)
		    boolean[] isDate = new boolean[colCount + 1];
		    
		    for (int x=1; x<=colCount; x++){
		    	int dataType = md.getColumnType(x);
		    	// DATE and TIMESTAMP columns are read with getTimestamp so they get the
		    	// formatter's text form; every other type is taken with getString.
		    	if (dataType == java.sql.Types.DATE || dataType == java.sql.Types.TIMESTAMP)
		    		isDate[x] = true;
		    	else
		    		isDate[x] = false;
		    }

		    List<String> newRow = new ArrayList<String>();
		    
		    for (int i=1; i<=colCount; i++){
		    	// A null date column is stored as null.
		    	if (isDate[i])
		    		newRow.add(formatTime(rs.getTimestamp(i)));
		    	else
		    		newRow.add(rs.getString(i));
		    }
		    
		    rows.add(newRow);
		  }
		  catch (SQLException e) {
			e.printStackTrace();
		  }
	}

	/**
	 * Same flow as insert(ResultSet) for the collection's current entry: DM_TIME attributes are
	 * read as times and formatted, the others as strings, each looked up by attribute name. Any
	 * exception is printed and the row is dropped.
	 */
	public void insert(IDfCollection coll) {
		  try {
			    int colCount = coll.getAttrCount();
			    
			    // First, check datatype of every column and store it in an array (attributes are 0-based)
			    boolean[] isDate = new boolean[colCount];
			    
			    for (int x=0; x<colCount; x++){
			    	int dataType = coll.getAttr(x).getDataType();
			    	if (dataType == IDfAttr.DM_TIME)
			    		isDate[x] = true;
			    	else
			    		isDate[x] = false;
			    }

			    List<String> newRow = new ArrayList<String>();
			    
			    for (int i=0; i<colCount; i++){
			    	if (isDate[i])
			    		newRow.add(formatTime(coll.getTime(coll.getAttr(i).getName())));
			    	else
			    		newRow.add(coll.getString(coll.getAttr(i).getName()));
			    }
			    
			    rows.add(newRow);
			  }
			  catch (Exception e) {
				e.printStackTrace();

			  }
	}

	/**
	 * Walks rs from its current position to the end, adding one row per next(). The date flags are
	 * computed once from the metadata and reused for every row. An exception stops the loop, but
	 * rows already added stay.
	 */
	public void insertAll(ResultSet rs) {
		try {
			ResultSetMetaData md = rs.getMetaData();
			int colCount = md.getColumnCount();
			
			// First, check datatype of every column and store it in an array (JDBC columns are 1-based)
		    boolean[] isDate = new boolean[colCount + 1];
		    
		    for (int x=1; x<=colCount; x++){
		    	int dataType = md.getColumnType(x);
		    	if (dataType == java.sql.Types.DATE || dataType == java.sql.Types.TIMESTAMP)
		    		isDate[x] = true;
		    	else
		    		isDate[x] = false;
		    }

		    List<String> newRow;

			while (rs.next()) {
				newRow = new ArrayList<String>();
			    for (int i=1; i<=colCount; i++){
			    	if (isDate[i])
			    		newRow.add(formatTime(rs.getTimestamp(i)));
			    	else
			    		newRow.add(rs.getString(i));
			    }
			    
			    rows.add(newRow);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counterpart of insertAll(ResultSet) for a collection: attribute types are checked once, then
	 * each remaining entry becomes a row until next() returns false. A failure keeps the rows read
	 * so far.
	 */
	public void insertAll(IDfCollection coll) {
		try {
			
			int colCount = coll.getAttrCount();

			// First, check datatype of every column and store it in an array (attributes are 0-based)
			boolean[] isDate = new boolean[colCount];
			
			for (int x=0; x<colCount; x++){
		    	int dataType = coll.getAttr(x).getDataType();
		    	if (dataType == IDfAttr.DM_TIME)
		    		isDate[x] = true;
		    	else
		    		isDate[x] = false;
		    }

			List<String> newRow;
	
				while (coll.next()) {
					newRow = new ArrayList<String>();
				    for (int i=0; i<colCount; i++){
				    	if (isDate[i])
				    		newRow.add(formatTime(coll.getTime(coll.getAttr(i).getName())));
				    	else
				    		newRow.add(coll.getString(coll.getAttr(i).getName()));
				    }
				    
				    rows.add(newRow);
				}

		} catch (Exception e) {
			e.printStackTrace();

		}	}

	/**
	 * Closing the statement in finally also closes the ResultSet it produced, which insertAll has
	 * drained by then. insertAll handles its own errors, so this catch only sees failures from
	 * creating, running or closing the statement.
	 */
	public void insertFromQuery(Connection conn, String qry) {
		
		try {
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery(qry);
				insertAll(rs);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lets a null date column be stored as null instead of being passed to the formatter.
	 */
	private String formatTime(java.util.Date t) {
		return t == null ? null : formatter.format(t);
	}

	public void write() {

		// Establish collection connection
		DBCollection coll = parentDB.createCollection("regtable." + this.tableName, null);

		// Loop through all the rows and write them to Mongo
		for (List<String> eachRow : rows) {
			// Each document starts without an _id, so save() stores it as a new document. Values
			// are matched to column names by index, and values past colNames.size() are not
			// written.
			DBObject dbo = new BasicDBObject();
			for (int i=0; i<this.colNames.size(); i++) {
				dbo.put(this.colNames.get(i), eachRow.get(i));
			}
			coll.save(dbo);
		}
	}
}
