package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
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
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps a row by running the configured statements in order. The first statement that returns a row
 * sets every target property, and its values are cached under the statement index plus the
 * parameter values. If no statement returns a row, each target gets its default value. Optional
 * repeating columns from the same result set are upserted into collectionName, or put into the
 * given RepeatingAttributeSet.
 */
public class ConditionalMultiDBLookupWithCacheMapper extends AbstractPropertyValueMapper implements IComboDBMapper {
	
	public static final Logger LOGGER = LogManager.getLogger(ConditionalMultiDBLookupWithCacheMapper.class);

	Connection _conn;
	ArrayList<PreparedStatement> _stmts = new ArrayList<PreparedStatement>();
	ArrayList<String[]> _params = new ArrayList<String[]>();
	String[] _targets = null;
	String[] _repeating = null;
	String[] _defaultValues = null;
	HashMap<String,String[]> resultCache = new HashMap<String,String[]>();
	
	static final String CONCAT_STR = "concat";
	static final int RESULTMAP_NONE = 1;
	static final int RESULTMAP_CONCAT = 2;
	int resultMapMode = RESULTMAP_NONE;
	ArrayList<Mapping> resultMapList;
	String resultMapDefault;
	
	String collectionName;
	
	/**
	 * deInit compares these counters. Every mapValue call that returns normally adds one to
	 * lTotalRows and one to exactly one of lCacheHits, lRowsFound or lRowsNotFound.
	 */
	long lTotalRows = 0, lCacheHits = 0, lRowsFound = 0, lRowsNotFound = 0, lRepeatingRowsFound = 0;
	/**
	 * Stays true only until the first mapValue call. checkForIndex clears it before trying, so a
	 * failed index creation is never retried.
	 */
	boolean bCheckForIndex = true;
	
	
	/**
	 * 'props' should define these properties:
	 *    [propName].connectionInfo   name of the db.[name].* connection settings
	 *    [propName].statementcount   number of prepared statements to execute
	 *    [propName].statement.n.sql  nth prepared statement query
	 *    [propName].statement.n.paramlist list of property names to substitute for prepared statement parameters
	 *    [propName].targetlist		list of property names to be set from the lookup query
	 *    [propName].defaultValuelist	default values for the targets when no row is found
	 *    [propName].repeatinglist	optional list of repeating property names
	 */
	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		String connectionName = props.getProperty(propertyPrefix+".connectionInfo");
		String jdbcDriver = props.getProperty("db."+connectionName+".driver");
		String jdbcConnection = props.getProperty("db."+connectionName+".connection");
		String jdbcUsername = props.getProperty("db."+connectionName+".username");
		String jdbcPassword = props.getProperty("db."+connectionName+".password");
		
		try {
			// Obtain our database driver
			Class.forName(jdbcDriver);
			
			// Connect to the database
			_conn = DriverManager.getConnection(jdbcConnection,jdbcUsername,EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
			
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: "+jdbcDriver+"!");
		}
		
		try {
			int numStatements = Integer.parseInt(props.getProperty(propertyPrefix+".statementcount"));
			for (int i = 0; i < numStatements; ++i) {
				String sql = props.getProperty(propertyPrefix+".statement."+i+".sql");
				// Statements and parameter lists are added in pairs so that index i matches in
				// mapValue. A paramlist is required for every statement.
				_stmts.add(_conn.prepareStatement(sql));
				String params = props.getProperty(propertyPrefix+".statement."+i+".paramlist");
				_params.add(params.split(","));
			}
			LOGGER.info("Initializing Conditional DB Lookup with " + numStatements + " queries",null,null);
			
			// Set param names/targets from defaults
			_targets = props.getProperty(propertyPrefix+".targetlist").split(",");
			String rptg = props.getProperty(propertyPrefix+".repeatinglist");
			if (rptg!=null) {
				_repeating = rptg.split(",");
				// Repeating values go to a collection named after the "oldname" property, e.g.
				// oldname "doc" gives "doc_rp".
				collectionName = props.getProperty("oldname")+"_rp";
			}
			_defaultValues = props.getProperty(propertyPrefix+".defaultValuelist").split(",");
			
			// Consistency check
			if (_targets.length != _defaultValues.length) {
				closeConnection();
				throw new ValueMapperException("Target list / Default list length mismatch in mapper definition");
			}
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			closeConnection();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: "+propertyPrefix);
		}
		


	}	// end of init()
	
	
	/**
	 * Sets up a single statement. Only this path, and the name-based init that calls it, turns
	 * "NULL" defaults into real nulls.
	 */
	public void init(String jdbcDriver, String jdbcConnection, String jdbcUsername, String jdbcPassword, String oldTypeName, String sql, String params, String targetlist, String rptg, String defaults) throws ValueMapperException {
		
		// Connect to the DB
		try {
			// Obtain our database driver
			Class.forName(jdbcDriver);
			
			// Connect to the database
			_conn = DriverManager.getConnection(jdbcConnection,jdbcUsername,EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
			
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch(ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: "+jdbcDriver+"!");
		}
		
		try {
			_stmts.add(_conn.prepareStatement(sql));
			_params.add(params.split(","));
			_targets = targetlist.split(",");
			if (rptg!=null) {
				_repeating = rptg.split(",");
				collectionName = oldTypeName+"_rp";
			}
			_defaultValues = defaults.split(",");
			
			// Null values need to be inserted as actual 'null' values - detect string 'null' here and convert
			for(int defIX = 0; defIX<_defaultValues.length; defIX++) {
				if("NULL".equalsIgnoreCase(_defaultValues[defIX])) {
					_defaultValues[defIX] = null;
				}
			}

			// Consistency check
			if (_targets.length != _defaultValues.length) {
				closeConnection();
				throw new ValueMapperException("Target list / Default list length mismatch in mapper definition");
			}
		} catch(SQLException sqle) {
			sqle.printStackTrace();
			closeConnection();
			throw new ValueMapperException("Invalid parameters");
		}
		
	}	// end of init() - 2
	
	
	/**
	 * InitialiZe method with config file-free connection initialization
	 * Queries required connection information from database in UI tool
	 */
	public void init(String conn, String oldTypeName, String sql, String params, String targetlist, String rptg, String defaults) throws ValueMapperException {
		
		// Get the collection (table) containing database connection strings for UI
		DBCollection col = StatusSingleton.getStatusSingletonObject().getCentralMongoDB().getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
		
		// Query out the connection info and initialize with the standard method
		BasicDBObject query = new BasicDBObject(EMAUIConstants.CONNECTION_NAME, conn);
		DBCursor cur = col.find(query);
		try {
		// Only the first document with a matching connection name is used.
		if (cur.hasNext()) {
			BasicDBObject obj = (BasicDBObject) cur.next();
			init(obj.getString("databaseDriver"), obj.getString("databaseConnection"), obj.getString("databaseUsername"), 
					obj.getString("databasePassword"), oldTypeName, sql, params, targetlist, rptg, defaults);
		}
		else {
			throw new ValueMapperException("No Connection Name found with "+conn+" name.");
		}
		} finally {
			cur.close();
		}
	}	// end of init() - 3

	
	/**
	 * Convenience method, allows for use of the mapper without having to pre-load a dummy attribute into the DBObject
	 */
	public void map (DB db, DBObject dbo) throws ValueMapperException {
		// Under the unused name "dummy", only the target properties written into dbo matter.
		mapValue(db, dbo, "dummy",null);
	}	// end of map()
	
	
	/**
	 * Delegates to the main implementation without a repeating attribute set
	 */
	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		return mapValue(db, dbo, propName,null);
	}

	/**
	 * Main mapValue implementation
	 */
	@Override
	public String mapValue(DB db, DBObject dbo, String propName, RepeatingAttributeSet rptg) throws ValueMapperException {
		
		// Check for index
		if (bCheckForIndex) checkForIndex(db);
		
		// Remember current value of the requested property
		String currValue = (String)dbo.get(propName);
		
		// Loop through statements 
		try {
			++lTotalRows;
			for (int i = 0; i < _stmts.size(); ++i) {
				
				// Retrieve data required to execute statement
				PreparedStatement thisStmt = _stmts.get(i);
				String[] thisParams = _params.get(i);
				LOGGER.debug("Processing statement "+i+" of "+_stmts.size(),null,null);
			
				// Need to look in cache using all referenced parameter values
				// Construct param key for cache
				StringBuffer paramList = new StringBuffer("Stmt"+i);
				if (thisParams == null) {
					paramList.append((String)dbo.get(propName));
				}
				else {
					for (int ip = 0; ip < thisParams.length; ++ip) {
						paramList.append("|");
						paramList.append((String)dbo.get(thisParams[ip].trim()));
					}
				}

				// Check for cache hit
				if  (_repeating==null && resultCache.containsKey(paramList.toString())) {
					++lCacheHits;
					LOGGER.debug("Cache hit for key="+paramList.toString(),null,null);
					String[] valuesToSet = resultCache.get(paramList.toString());
				
					// Iterate through targets and apply from cache
					for (int iset = 0; iset < _targets.length; ++iset) {
						LOGGER.debug("DBLookup: "+_targets[iset]+" set to "+valuesToSet[iset]+" (from cache)",null,null);
						dbo.put(_targets[iset], valuesToSet[iset]);
					}
					
					// A cache hit for statement i means statement i once found a row, so later
					// statements are skipped just as on a live hit.
					return currValue;

				}
				else LOGGER.debug("No cache hit for key="+paramList.toString()+", preparing query",null,null);
		
				// Otherwise, set query parameters using parameter lists, 
				if (thisParams == null) {
					LOGGER.debug("DBLookup: param set to "+(String)dbo.get(propName),null,null);
					// With no parameter list, the mapped property's own value is the only
					// parameter.
					thisStmt.setString(1, (String)dbo.get(propName));
				}
				else {
					for (int ix=0; ix<thisParams.length; ix++) {
						LOGGER.debug("DBLookup: param["+(ix+1)+"] set to "+(String)dbo.get(thisParams[ix].trim()),null,null);
						// JDBC parameter indexes are 1-based, so list entry ix binds to parameter
						// ix+1.
						thisStmt.setString(ix+1, (String)dbo.get(thisParams[ix].trim()));
					}
				}
	
				// ...then execute query...
				ResultSet rslts = thisStmt.executeQuery();

				// ...then set output values from resultset:
				String[] valuesToCache = new String[_targets.length];
				if (rslts.next()) {
					++lRowsFound;
					int ix;
					for (ix = 0; ix<_targets.length; ix++) {
						// Columns map by position: column 1 to the first target, and so on.
						valuesToCache[ix] = rslts.getString(ix+1);
						LOGGER.debug("DBLookup: "+_targets[ix]+" set to "+rslts.getString(ix+1),null,null);
						dbo.put(_targets[ix], rslts.getString(ix+1));
					}
						
					// Put all output values into results cache
					resultCache.put(paramList.toString(), valuesToCache);
					
					// Extend whatever repeating values also required
					if (_repeating != null) {
						DBCollection coll = db.getCollection(collectionName);
						// Repeating positions count down from -1: the first row is "-1", the
						// second "-2", and so on. ConstantValueMapper keys on "-1".
						int pos = -1;
						boolean allNull;
						do {
							// Iterate through repeating values and use upsert to create
							++lRepeatingRowsFound;
							allNull = true;
							BasicDBObject where = null;
							// When rptg is given, values go into rptg and nothing is upserted, so
							// where stays null.
							if(rptg == null) {
								where = new BasicDBObject();
								where.put("i_position", ""+pos);
								where.put("r_object_id", dbo.get("r_object_id"));
							}
							BasicDBObject set = new BasicDBObject();							
							for (int iy=0; iy<_repeating.length; iy++) {
								// After the target loop, ix equals _targets.length, so repeating
								// columns follow the targets. E.g. 2 targets and 3 repeating names
								// read columns 3, 4 and 5.
								String thisValue = rslts.getString(ix+iy+1);
								if (thisValue != null) {			// rows that come back all null signal end-of-data
									if(rptg == null) {
										LOGGER.debug("[DBLookup] Setting: "+_repeating[iy]+"="+thisValue+" for i_position="+pos,null,null);
										set.put(_repeating[iy], thisValue);
									} else {
										rptg.put(_repeating[iy], thisValue);
									}
									allNull = false;
								}
							}
							if (allNull) LOGGER.debug("[DBLookup] repeating values all show null, no more inserts, position="+pos,null,null);
							else {
								if(rptg == null) {
									LOGGER.debug("[DBLookup] Upserting: for objectId/position="+dbo.get("r_object_id")+"/"+pos,null,null);
									// Upsert (true) on a single document (false): creates the
									// (r_object_id, i_position) document if absent, otherwise sets
									// the fields.
									coll.update(where, new BasicDBObject("$set",set), true, false);
									pos--;
								}
							}
						} while (!allNull && rslts.next());						// either no results or no non-null results ends the loop
					}
					rslts.close();
					return currValue;
				}	// end of resultset exists
				// No row: try the next statement.
				rslts.close();
				
			}	// end of loop through statements

			// No results found - alert and use default values for output params
			// If no statement returns a row, use the default values from the mapper definition
			LOGGER.warn("DBLookup returned no rows for object: "+dbo.get("r_object_id"),null,null);

			// Reached only when no statement returned a row and there was no cache hit.
			++lRowsNotFound;
			int ix;
			for (ix = 0; ix<_targets.length; ix++) {
				LOGGER.debug("DBLookup: "+_targets[ix]+" set to "+_defaultValues[ix],null,null);
				dbo.put(_targets[ix], _defaultValues[ix]);
			}
			
			return currValue;	// should return null, but property will not reflect this - is that acceptable?

		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("Error executing prepared statement");
		}

	}	// end of mapValue()
	
	
	/**
	 * Log summary stats
	 */
	@Override
	public void deInit() {
		LOGGER.info("ConditionalMultiDBLookupWithCacheMapper summary info",null,null);
		LOGGER.info("  Rows Processed: "+lTotalRows,null,null);
		LOGGER.info("  Cache hits: "+lCacheHits,null,null);
		LOGGER.info("  DB rows found: "+lRowsFound,null,null);
		LOGGER.info("  DB repeating rows found: "+lRepeatingRowsFound,null,null);
		LOGGER.info("  DB rows not found: "+lRowsNotFound,null,null);
		if (lTotalRows != lCacheHits+lRowsFound+lRowsNotFound) {
			LOGGER.info("* Row Count Check: ERROR - review log file!! *",null,null);
		}
		else {
			LOGGER.info("  Row Count Check: OK",null,null);
		}
		closeConnection();
	}	// end of deInit()
	
	
	/**
	 * Closes the connection, which also releases its prepared statements
	 */
	private void closeConnection() {
		if (_conn == null) return;
		try {
			_conn.close();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}	// end of closeConnection()
	
	
	/**
	 * Creates an index on collectionName based on r_object_id, i_position
	 * @param db
	 */
	private void checkForIndex(DB db) {
		try {
			// The index fields match the upsert filter (r_object_id, i_position).
			bCheckForIndex = false;		// do not call again
			BasicDBObject indexFields = new BasicDBObject("r_object_id",1);
			indexFields.append("i_position", 1);
			db.getCollection(collectionName).createIndex(indexFields);
		} catch (Exception exc) {
			LOGGER.warn("!! NON-FATAL ERROR !! Could not verify index on: "+collectionName+" r_object_id",null,null);
		}		
	}	// end of checkForIndex()
		
	
}	// end of class
