/*
 * Looks up values in a relational database with a prepared SQL statement and merges them into the
 * repeating-value rows of a MongoDB collection named after the type plus "_rp", or into a
 * RepeatingAttributeSet when one is passed. One of the init overloads must run first: each opens
 * the JDBC connection, prepares the statement and sets the target field, type, separator, start
 * position and truncate flag. Each mapValue call then binds parameters from the document and runs
 * the query. It buffers every result value per column and hands each column to saveValues.
 * saveValues writes the values at descending i_position numbers. The first mapValue call also
 * tries once to create an index on the "_rp" collection.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.commons.EMAUIConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MergeFromDBMapper extends AbstractPropertyValueMapper {
	
	public final Logger LOGGER = LogManager.getLogger(getClass());

	
	Connection _conn;
	/**
	 * Prepared once by init and reused by every mapValue call, which rebinds its parameters each
	 * time, so one instance can serve only one lookup at a time.
	 */
	PreparedStatement _stmt;
	/**
	 * Names of document fields bound in order as statement parameters 1..n; when null, only the
	 * mapped property's own value is bound, as parameter 1.
	 */
	String[] _params = null;
	String _defaultValue = null;
	/**
	 * Field name written into each "_rp" row, or the key of the value list in a
	 * RepeatingAttributeSet.
	 */
	String _target;
	/**
	 * Prefix of the repeating-value collection: rows are read and written in "<_type>_rp".
	 */
	String _type;
	String _separator = null;
	/**
	 * 0 means new values go just below the lowest existing position for the target; any other
	 * value is used as the first position directly.
	 */
	int _startPos = 0;
	boolean _truncate = false;
	/**
	 * Cleared by the first checkForIndex call, so the index is attempted at most once per
	 * instance.
	 */
	private boolean bCheckForIndex = true;

	/**
	 * Reads db.<name>.driver, .connection, .username and .password, where <name> is the value of
	 * <prefix>.connectionInfo. Only SQLException is wrapped here, so a non-numeric
	 * <prefix>.startpos throws NumberFormatException straight out of init.
	 */
	@Override
	public void init (Properties props, String propertyPrefix) throws ValueMapperException {
		
		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");
		String sql = null;

		try {
			// Loading the driver class lets DriverManager find a driver for the connection URL on
			// the next line.
			Class.forName(jdbcDriver);
			_conn = DriverManager.getConnection(jdbcConnection, jdbcUsername, EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException ("JDBC Driver not found: " + jdbcDriver + "!");
		}
		
		try {
			sql = props.getProperty (propertyPrefix + ".sql");
			_stmt = _conn.prepareStatement(sql);
			
			String params = props.getProperty(propertyPrefix + ".paramlist");
			
			// Only commas split the list; each name is trimmed when it is bound, so "a, b" binds
			// fields "a" and "b".
			if (params != null) _params = params.split(",");
			
			_defaultValue = props.getProperty(propertyPrefix + ".defaultValue");
			_separator = props.getProperty(propertyPrefix + ".separator");
			_target = props.getProperty(propertyPrefix + ".target");
			String startPos = props.getProperty(propertyPrefix + ".startpos");
			if (startPos != null) {
				_startPos = Integer.parseInt(startPos);
			}
			String truncate = props.getProperty(propertyPrefix + ".truncate");
			if (truncate != null) {
				_truncate = Boolean.parseBoolean(truncate);
			}
			// The type is read from the unprefixed "oldname" key, not from a key under
			// propertyPrefix.
			_type = props.getProperty("oldname");
	
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException ("DB Statement Info incomplete or incorrect: " + sql);
		}
	}

	/**
	 * Uses start position "0" and truncate "false"; the next overload differs only in taking the
	 * start position.
	 */
	public void init (String driver, String connection, String username, String password, String sql, 
			String paramlist, String target, String type, String sep) throws ValueMapperException {
		init(driver, connection, username, password, sql, paramlist, target, type, sep, "0", "false");
	}

	public void init (String driver, String connection, String username, String password, String sql, 
			String paramlist, String target, String type, String sep, String startPos) throws ValueMapperException {
		init(driver, connection, username, password, sql, paramlist, target, type, sep, startPos, "false");
	}

	/**
	 * Unlike the Properties version, this one wraps any configuration exception, such as a
	 * non-numeric startPos, in ValueMapperException, and it leaves _defaultValue unchanged.
	 */
	public void init (String driver, String connection, String username, String password, String sql, 
			String paramlist, String target, String type, String sep, String startPos, String truncate) throws ValueMapperException {
		try {
			Class.forName(driver);
			_conn = DriverManager.getConnection(connection, username, EncryptionUtils.decryptPassword(password));
			_conn.setAutoCommit(false);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException ("JDBC Driver not found: " + driver + "!");
		}
		try {
			
			_stmt = _conn.prepareStatement(sql);
			
			if (paramlist != null) _params = paramlist.split(",");
			_separator = sep;
			_target = target;
			_type = type;
			_startPos = Integer.parseInt(startPos);
			_truncate = Boolean.parseBoolean(truncate);
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException ("DB Statement Info incomplete or incorrect: " + sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValueMapperException ("Configuration invalid or incomplete");
		}
	}

	public void init (String conn, String sql, String paramlist, String target, 
			String type, String sep) throws ValueMapperException {
		init(conn, sql, paramlist, target, type, sep, "0", "false");
	}

	public void init (String conn, String sql, String paramlist, String target, 
			String type, String sep, String startPos) throws ValueMapperException {
		init(conn, sql, paramlist, target, type, sep, startPos, "false");
	}

	/**
	 * Resolves a named connection from the central MongoDB's EMAUI_DB_CONNECTION collection and
	 * passes the first matching document's driver, URL, user and password on. If no document
	 * matches it throws, and the cursor is closed on both paths.
	 */
	public void init (String conn, String sql, String paramlist, String target, 
			String type, String sep, String startPos, String truncate) throws ValueMapperException {
		DBCollection col = StatusSingleton.getStatusSingletonObject().getCentralMongoDB().
				getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
		BasicDBObject query = new BasicDBObject(EMAUIConstants.CONNECTION_NAME, conn);
		DBCursor cur = col.find(query);
		try {
		if (cur.hasNext()) {
			BasicDBObject obj = (BasicDBObject)cur.next();
			init (obj.getString("databaseDriver"), obj.getString("databaseConnection"), obj.getString("databaseUsername"), 
					obj.getString("databasePassword"), sql, paramlist, target, type, sep, startPos, truncate);
		} else {
			throw new ValueMapperException ("No Connection Name found with " + conn + " name.");
		}
		} finally {
			cur.close();
		}
	}
	
	@Override
	public String mapValue (DB db, DBObject dbo, String propName) throws ValueMapperException {
		return mapValue (db, dbo, propName, null);
	}
	
	/**
	 * Returns the property's current value, replaced by _defaultValue only when the lookup finds
	 * no non-null value. The looked-up values themselves go to the "_rp" collection or to rptg,
	 * never into dbo.
	 */
	public String mapValue (DB db, DBObject dbo, String propName, RepeatingAttributeSet rptg ) throws ValueMapperException {
		
		int indexPos = 0;
		String currValue = (String)dbo.get(propName);
		
		// Runs before the first lookup so the index exists when the merge starts reading and
		// upserting "_rp" rows.
		if (bCheckForIndex) checkForIndex (db);

		try {
			
			// A missing property skips the lookup entirely and returns null, even when a paramlist
			// names other fields.
			if (dbo.get(propName) != null) {
	
				if (_params == null) {
					// Values are cast to String; a non-String field raises ClassCastException,
					// which the SQLException handler below does not catch.
					_stmt.setString(1, (String)dbo.get(propName));
				} else {
					for (int ix=0; ix < _params.length; ix++) 
						_stmt.setString(ix+1, (String)dbo.get(_params[ix].trim()));
				}
	
				ResultSet rslts = _stmt.executeQuery();
				boolean bFound = false;
				String objectId = (String)dbo.get("r_object_id");
				DBCollection coll = db.getCollection(_type + "_rp");
				
				// Truncate removes the target field from every "_rp" row of this object, because
				// the update is non-upsert and multi, and then numbers the new values from -1.
				// With rptg it clears the target's list instead.
				if (_truncate) {
					if (rptg == null) {
						BasicDBObject select = new BasicDBObject("r_object_id", objectId);
						BasicDBObject unset = new BasicDBObject("$unset", new BasicDBObject(_target, ""));
						WriteResult wr = coll.update(select, unset, false, true);
						LOGGER.debug("Truncated " + wr.getN() + " entries for " + _target, null, null);
						indexPos = -1;
					} else {
						rptg.truncateValueList(_target);
					}
				
				} else if (_startPos == 0) { 
					if (rptg == null) {
						LOGGER.debug("Locating starting point for merge", null, null);
						
						DBCursor crsr = coll.find(new BasicDBObject().append("r_object_id", objectId));
						while (crsr.hasNext()) {
							DBObject thisDbo = crsr.next();
							if (thisDbo.get(_target) != null) {
								// i_position is stored as a string by saveValues, so it is parsed
								// here; a non-numeric value throws NumberFormatException.
								int pos = Integer.parseInt((String)thisDbo.get("i_position"));
								if (pos < indexPos) indexPos = pos;
							}
						}
						crsr.close();
						indexPos--;
					}
				} else {
					if (rptg == null) {
						LOGGER.debug("Use fixed starting point for merge", null, null);
						// saveValues decrements from here, so _startPos 5 writes positions 5, 4, 3
						// and so on.
						indexPos = _startPos;
					} else {
						LOGGER.warn("start position option not supported for transformCombo - appending values", null, null);
					}
				}
				if (rptg == null) {
					LOGGER.debug("Starting point for merge: " + indexPos, null, null);
				} else {
					LOGGER.debug("Starting count for merge: " + rptg.getValueList(_target).size(), null, null);
				}
				
				// Values are gathered per result column across all rows, so all of column 1's
				// values get positions before any of column 2's.
				int colCount = rslts.getMetaData().getColumnCount();
				ArrayList<ArrayList<String>> allValues = new ArrayList<ArrayList<String>>();	
				String thisValue;
				ArrayList thisValueList;
				boolean bFirst = true;
				while (rslts.next()) {
					// The per-column lists are created on the first row only, so a query with no
					// rows leaves allValues empty and saves nothing.
					if (bFirst) {
						for (int setupCol=0; setupCol < colCount; setupCol++) {
							allValues.add(new ArrayList());
						}
						bFirst = false;
					}
					for (int col=1; col<=colCount; col++) {	
						thisValue = rslts.getString(col);
						thisValueList = allValues.get(col-1);
						if (thisValue != null) {
							if (_separator == null) {
								thisValueList.add(thisValue);
							} else {
								// String.split treats the separator as a regular expression, so
								// characters such as "|" or "." split differently unless escaped.
								for (String splitValue : thisValue.split(_separator)) {
									thisValueList.add(splitValue);
								}
							}
							bFound = true;
						}
					}
				}
				
				// Each call returns the next free position, which the next column continues from.
				// For example, starting at -1 with two values per column, column 1 takes -1 and -2
				// and column 2 takes -3 and -4.
				for (int jj=0; jj < allValues.size(); jj++) {
					indexPos = saveValues (objectId, allValues.get(jj), indexPos, coll, rptg);
				}
	
				// bFound stays false when rows come back but every value in them is null, so that
				// case also logs and takes the default.
				if (!bFound) {
					LOGGER.warn("DBLookup returned no rows for object: " + dbo.get("r_object_id"), null, null);
					if (_defaultValue != null) {
						currValue = _defaultValue;
					}
				}
			}
	
			return currValue;
	
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException ("Error executing prepared statement");
			
		}

	}
	
	/**
	 * Uses r_object_id as the mapped property, so without a paramlist the object id is the single
	 * bind parameter; the returned value is discarded.
	 */
	public void map (DB db, DBObject dbo) throws ValueMapperException {
		mapValue (db, dbo, "r_object_id");
	}
	
	/**
	 * Writes each value at indexPos and moves one position down per stored value, returning the
	 * next free position. With rptg it stores the whole list under the target and returns that
	 * list's size.
	 */
	private int saveValues(String objectId, ArrayList<String> values, int indexPos, DBCollection coll, RepeatingAttributeSet rptg) {
		
		if (rptg == null) {
			for (String thisValue : values) {
				
				// A value of exactly one space is skipped and uses no position. Other values are
				// trimmed, so " x " is stored as "x".
				if (!thisValue.equals(" ")) {
					String insValue = thisValue.trim();
					BasicDBObject set = new BasicDBObject("$set", new BasicDBObject(_target, insValue));
					// The position is matched as a string, the same form mapValue parses back with
					// Integer.parseInt.
					BasicDBObject where = new BasicDBObject("r_object_id", objectId).append("i_position", ""+indexPos);
					LOGGER.debug("Upserting: " + _target + "=" + insValue + " for objectId/position=" + objectId + "/" + indexPos, null, null);
					// Upsert without multi: an existing row at this object and position gets the
					// target overwritten, otherwise a new row is inserted.
					WriteResult wr = coll.update(where, set, true, false);
					if (wr.getN() != 1) LOGGER.error("Error upserting repeating row for name/value/i_position: " +
							_target + "/" + insValue + "/" + indexPos, null, null);
					indexPos--;
				} else {
					LOGGER.debug ("This value is a single space, skipping", null, null);
				}
			}
			return indexPos;
		} else {
			rptg.put(_target, values);
			return rptg.getValueList(_target).size();
		}
		
	}
	
	private void checkForIndex (DB db) {
		try {
			// Cleared before the attempt, so a failing index creation is logged once and not
			// retried on later calls.
			bCheckForIndex = false;

			// Compound ascending index on r_object_id then i_position, matching the key that
			// saveValues upserts by and mapValue scans by.
			BasicDBObject indexFields = new BasicDBObject("r_object_id", 1);
			indexFields.append("i_position", 1);
			db.getCollection(_type + "_rp").createIndex(indexFields);
		} catch (Exception exc) {
			LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: " + _type + "_rp r_object_id", null, null);	
		}	
	}


}
