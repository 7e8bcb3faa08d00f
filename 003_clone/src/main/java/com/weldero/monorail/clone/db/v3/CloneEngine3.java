/*
 * Copies the rows of one source table into a target table over two database shims, one
 * migrateTable call per table. The call opens both connections, builds a quoted SELECT from the
 * source columns and a parameterised INSERT from the target columns, then streams source rows into
 * the insert. Each value may be rewritten on the way by overrides, default-date mapping, null
 * defaults and charset re-decoding. Rows go in singly or in JDBC batches, with periodic commits
 * and a stop-file pause between batches. The shared CloneThreadStatus3 reports progress.
 */
package com.weldero.monorail.clone.db.v3;

import com.weldero.monorail.clone.db.override.OverrideSet;
import com.weldero.monorail.clone.db.shim.ColumnDef;
import com.weldero.monorail.clone.db.shim.IDatabaseShim;
import com.weldero.monorail.clone.db.shim.ShimFactory;
import com.weldero.monorail.clone.db.shim.TableDef;
import com.weldero.monorail.clone.utils.IMapAccess;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class CloneEngine3 {
	private CloneEngineParameters3 _params;
	private int _engineID;

	private IDatabaseShim _src;
	private IDatabaseShim _trg;
	private String _targetPrefix;

	private boolean bHasOverrides;
	/**
	 * Status object returned by getStatus; migrateTable updates it with row counts, errors,
	 * duplicates and paused state while it runs.
	 */
	private CloneThreadStatus3 myStatus = new CloneThreadStatus3();
	private Logger lgr = Logger.getLogger(this.getClass());
	/**
	 * Filled from the shims on every initConnections call; isDefaultDate compares source values to
	 * these, and targetDefaultDate replaces any match.
	 */
	private String[] sourceDefaultDates;
	private String targetDefaultDate;
	
	private Charset srcCS = null;
	private Charset trgCS = null;

    private static final String EXEMPT_ID_FROM_DEFAULT = "EXEMPT_ID_FROM_DEFAULT";
    private static final String INIT_PAUSE = "INIT_PAUSE";
    /**
     * Comma-split value of the EXEMPT_ID_FROM_DEFAULT system property, set inside migrateTable;
     * null when the property is absent.
     */
    String exemptedIdList[] = null;
    IMapAccess  _mapAccess;
    boolean bHasCharsetConversion = false;
	
	/**
	 * Charset conversion is on only when both SOURCE_CHARSET and TARGET_CHARSET are set. An
	 * unknown charset name makes Charset.forName throw, and the catch only logs it, so the engine
	 * is still built with conversion off.
	 */
	public CloneEngine3(CloneEngineParameters3 params) {
		try {
			_params = params;
			_engineID = params.getEngineID();
            _mapAccess = params.getMapAccess();
			lgr.info("[CloneEngine-"+getEngineID()+"] Initialising");
			String srcCSName = System.getProperty("SOURCE_CHARSET");
			String trgCSName = System.getProperty("TARGET_CHARSET");
			if (srcCSName != null && trgCSName != null) {
				lgr.info("Charset conversion active: " + srcCSName + "/" + trgCSName);
				srcCS = Charset.forName(srcCSName);
				trgCS = Charset.forName(trgCSName);
				// Set only after both forName calls succeed, so a failure on either name leaves
				// this flag false.
				bHasCharsetConversion = true;
			}
			else {
				lgr.info("No charset conversion defined");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			lgr.fatal("[CloneEngine-"+getEngineID()+"] Exception creating CloneEngine instance: " + e.getMessage(), e);
		}
	}

	private void initDefaultDates() {
		sourceDefaultDates = _src.getDefaultDates();
		targetDefaultDate = _trg.getDefaultDate();
	}

	public int getEngineID() {
		return _engineID;
	}

	/**
	 * Both shims are built fresh for each table; migrateTable calls this after the first stop-file
	 * wait, and dropConnections undoes it on every exit path.
	 */
	private void initConnections() throws Exception {
		_src = ShimFactory.getInstance(_params.getSourceJdbcDriver(), 
				_params.getSourceJdbcConnection(), 
				_params.getSourceJdbcUsername(), 
				_params.getSourceJdbcPassword(), 
				_params.getSourcePrefix()
				);

		_trg = ShimFactory.getInstance(_params.getTargetJdbcDriver(), 
				_params.getTargetJdbcConnection(), 
				_params.getTargetJdbcUsername(), 
				_params.getTargetJdbcPassword(), 
				_params.getTargetPrefix()
				);

		String trgAsSrcPfx = _params.getSourcePrefix();
		trgAsSrcPfx = _params.getTargetPrefix();
		_targetPrefix = trgAsSrcPfx;
		
		initDefaultDates();
	}

	/**
	 * Rolls back before closing, so anything not yet committed on either connection is discarded;
	 * errors are logged, not thrown.
	 */
	private void dropConnections() {
		try {
			if (_src != null) {
				_src.rollback();
				_src.close();
			}
			if (_trg != null) {
				_trg.rollback();
				_trg.close();
			}
		}
		catch (Exception exc) {
			lgr.error("Error dropping connections: " + exc.getMessage(), exc);
		}
	}

	public void migrateTable(
			IMapAccess map,
			TableDef srcTD, 
			TableDef trgTD, 
			String whereClause, 
			String duplCheckField,
			boolean bAllowNULL,
			boolean bTruncate,
			boolean bSegment
	)
	throws Exception
	{
		lgr.info("Entering migrateTable");
		
		String tableName = trgTD.getName();
		String sourceTableName = srcTD.getName();
		boolean isDirty = false;

		waitIfStopFileExists();

		try {
		initConnections();

		// Overrides are looked up by target table name and applied per column in the insert loop
		// below, before date and null handling.
		OverrideSet overrides = new OverrideSet(trgTD.getName(), _params.getDefaultValues(), _mapAccess);
		bHasOverrides = overrides.hasOverrides();
		myStatus.updateStatus(tableName);

		StringBuffer insColList = new StringBuffer();
		StringBuffer selColList = new StringBuffer();
		StringBuffer parList = new StringBuffer();

		long commit = 0L;
		long total = 0;
		boolean bHasPartition = false;

		int selFieldCount = 0;
		int insFieldCount = 0;
		// isDate and paramType are parallel lists indexed by insert parameter position minus one;
		// they decide how each value is bound.
		ArrayList<Boolean> isDate = new ArrayList<Boolean>();
		ArrayList<String> paramType = new ArrayList<String>();

		// if objecttype get ignorelist
		boolean bIsObjectTypeTable = sourceTableName.equalsIgnoreCase("dmi_object_type");
		lgr.info("Migrating: " + sourceTableName + " to " + tableName + " whereClause: '" + 
				whereClause + "' duplicateField: " + duplCheckField + " truncate: " + bTruncate + " segment: " + bSegment);

        String allExemptedId = System.getProperty(EXEMPT_ID_FROM_DEFAULT);
        if(allExemptedId != null)
        {
             exemptedIdList = allExemptedId.split(",");
             lgr.info("Exempted list is:"+allExemptedId);
        }
		
		ArrayList<String> srcColumns = new ArrayList<String>();
		ArrayList<String> trgColumns = new ArrayList<String>();

		// Holds, per target column, the name used to read the source row, or the marker NO_MATCH
		// when the source lacks that column. The insert loop reads it at the same index as
		// trgColumns.
		ArrayList<String> srcToTrg = new ArrayList<String>();
		
		boolean hasListAspectID = false;
		boolean bSelFirst = true;
		// Every source column is selected, quoted and in source order, even ones the target lacks,
		// so the SELECT always returns selFieldCount columns.
		for (ColumnDef thisCD : srcTD) {
			String thisCol = thisCD.getColumnName();
			srcColumns.add(thisCol);
			if (thisCol.equalsIgnoreCase("ATTRIBUTE_LIST_ASPECT_ID")) {
				hasListAspectID = true;
			}
			if (!bSelFirst) {
				selColList.append(",");
			}
			bSelFirst = false;
			selColList.append("\"" + thisCol + "\"");
			selFieldCount++;
		}
                
		boolean bHasIdentity = false;
		boolean bInsertFixedAspectID = false;
		// DM_POLICY_FIX and TASK_NAME_FIX are read once per table call; only dmPolicyFix is
		// consulted below.
		boolean dmPolicyFix = "TRUE".equalsIgnoreCase(System.getProperty("DM_POLICY_FIX"));
		boolean taskNameFix = "TRUE".equalsIgnoreCase(System.getProperty("TASK_NAME_FIX")); 
		boolean bFirst = true;
		for (ColumnDef thisCD : trgTD) {
			String colName = thisCD.getColumnName();
			String stmtColName = "\"" + thisCD.getColumnName() + "\"";

			if (colName.equalsIgnoreCase("\"I_PARTITION\"")) {
				bHasPartition = true;
			} else {
				boolean bSkip = false;
				if (tableName.equalsIgnoreCase("DM_AUDITTRAIL_S") && colName.equalsIgnoreCase("R_OBJECT_SEQUENCE")) {
					if (!colName.equalsIgnoreCase("R_OBJECT_SEQUENCE")) {
						bSkip = true;
						bHasIdentity = false;
					} else {
						bHasIdentity = true;
						srcToTrg.add(colName);
					}
				} else if (dmPolicyFix 
						&& tableName.equalsIgnoreCase("DM_POLICY_R") 
						&& colName.equalsIgnoreCase("\"USER_VALIDATION_SERVICE\"")) 
				{
					lgr.info("ENI Fix: skipping USER_VALIDATION_SERVICE field");
					bSkip = true;
				} else if ( !srcTD.hasColumn(colName) ) {
					// not present on the src table
					lgr.info("Column '" + colName + "' is not in source, skipping");
					// The column is still inserted; with NO_MATCH the loop leaves its value null,
					// and the null handling below may then fill it in.
					srcToTrg.add("NO_MATCH");
				} 
				else {
					srcToTrg.add(colName);
				}
				if (!bSkip) {
					if (!bFirst) {
						insColList.append(",");
						parList.append(",");
					}
					bFirst = false;
					// The JDBC type selects both the placeholder text and the binding kind: date
					// types use the target shim's date placeholder, all others a plain question
					// mark.
					int dataType = thisCD.getDataType();
					if (tableName.equalsIgnoreCase("\"DM_AUDITTRAIL_S\"") && colName.equalsIgnoreCase("\"ATTRIBUTE_LIST_ASPECT_ID\"") && !hasListAspectID) {
						bInsertFixedAspectID = true;
					} else {
						insColList.append(stmtColName);
																
						insFieldCount++;
						trgColumns.add(colName);
                                                
						if (dataType == Types.TIMESTAMP || dataType == Types.TIME || dataType == Types.DATE) {
							parList.append(_trg.getDateParameter());
							paramType.add("date");
							isDate.add(new Boolean(true));
						}
						else if (dataType == Types.INTEGER || dataType == Types.DECIMAL || dataType == Types.NUMERIC) {
							parList.append("?");
							paramType.add("int");
							isDate.add(new Boolean(false));
						}
						else if (dataType == Types.DOUBLE || dataType == Types.FLOAT) {
							parList.append("?");
							paramType.add("float");
							isDate.add(new Boolean(false));								
						}
						else if (dataType == Types.SMALLINT || dataType == Types.BOOLEAN || dataType == Types.TINYINT){
							parList.append("?");
							paramType.add("boolean");
							isDate.add(new Boolean(false));								
						}
						else if (dataType == Types.BIT) {
							parList.append("?");
							paramType.add("bit");
							isDate.add(new Boolean(false));
						}
						else {
								parList.append("?");
								paramType.add("string");
								isDate.add(new Boolean(false));	
						}
					}
					bFirst = false;
				}
			}
		}

		lgr.info("selFieldCount=" + selFieldCount + ", insFieldCount=" + insFieldCount);

		if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_DATA_TYPES"))) {
			lgr.info("selColList=" + selColList);
			lgr.info("parList=" + parList);
			lgr.info("insColList=" + insColList);
			lgr.info("trgColumns=" + trgColumns);
			lgr.info("paramType=" + paramType);
		}

		// Built up front but executed only when an identity column was found, and the OFF
		// statement only if ON succeeded.
		String setOn = "SET IDENTITY_INSERT " + _targetPrefix + trgTD.getName() + " ON";
		String setOff = "SET IDENTITY_INSERT " + _targetPrefix + trgTD.getName() + " OFF";

		// The where clause is appended verbatim after a space, so it must be empty or valid SQL
		// starting with a keyword such as WHERE.
		String select = "SELECT " + selColList.toString() + " FROM " + _src.getTableName(sourceTableName) + " " + whereClause;

		String dupl = null;
		String insert;
		// The partition value and the fixed aspect id are SQL literals, not parameters, so they do
		// not shift the numbering of the bound placeholders.
		if (bHasPartition) {
			if (!bInsertFixedAspectID) {
				insert = "INSERT INTO " + _trg.getTableName(tableName) + " (" + insColList.toString() + ",i_partition) VALUES (" + parList.toString()
						+ ",0)";
			} else {
				insert = "INSERT INTO " + _trg.getTableName(tableName) + " (" + insColList.toString() + ",i_partition,attribute_list_aspect_id) VALUES ("
						+ parList.toString() + ",0,'0000000000000000')";
			}
		} else {
			if (!bInsertFixedAspectID) {
                insert = "INSERT INTO " + _trg.getTableName(tableName) + " (" + insColList.toString() + ") VALUES (" + parList.toString() + ")";
			} else {
	                insert = "INSERT INTO " + _trg.getTableName(tableName) + " (" + insColList.toString() + ",attribute_list_aspect_id) VALUES ("
                        + parList.toString() + ",'0000000000000000')";
			}
		}

		lgr.info("SOURCE SELECT: " + select);
		lgr.info("TARGET INSERT: " + insert);

		boolean bSetIdentityInsert = false;

		if (bHasIdentity) {
			if (_trg.requiresIdentityInsertOption()) {
				try {
					_trg.execute(setOn);
					bSetIdentityInsert = true;
				} catch (Exception e) {
					// A target that reports no identity property is treated as not needing the
					// option; any other failure is logged, and the copy continues without it.
					if (e.getMessage().indexOf("does not have the identity property") != -1) {
						lgr.info("IDENTITY_INSERT not required for this version");
					} else {
						lgr.error("Exception changing IDENTITY_INSERT to ON: " + e.getMessage(), e);
					}
				}
			} else {
				lgr.info("IDENTITY_INSERT only needed for SQL Server target");
			}
		}

		ResultSet rows;

		// A truncating task empties the target before the zero-row check, so an empty source still
		// empties the target.
		try {
			// Only the table name is passed, so total is the shim's count for the whole table; it
			// sets the progress maximum and the zero-row early return.
			total = _src.countTableRows(sourceTableName);
			lgr.info("Count complete, total: " + total); 
			if (bTruncate && duplCheckField == null)
				_trg.truncateTable(tableName, _params.isDryRun());

			if (total == 0) {
				lgr.info("Table " + tableName + " has no rows");
				dropConnections();
				return;
			}
			myStatus.setMaxRow(total);
			rows = _src.executeQuery(select);
		} catch (Exception e3) {
			// ORA-00942 is Oracle's table-or-view-not-found code; either branch drops connections
			// and returns without throwing, so the caller sees no error.
			if (e3.getMessage().indexOf("ORA-00942") >= 0) {
				lgr.error("Table " + tableName + " does not exist in the source DB");
			} else {
				lgr.error("Error executing select for " + tableName + ": " + e3.getMessage(), e3);
			}
			dropConnections();
			return;
		}

		PreparedStatement insStmt = _trg.prepareStatement(insert);
		PreparedStatement duplStmt = null;
		String[] duplFieldList = null;

		// initialise
		if (duplCheckField != null) {
			duplFieldList = duplCheckField.split(",");
			StringBuffer duplSB = new StringBuffer("SELECT " + duplCheckField + " FROM " + _targetPrefix + tableName + " WHERE ");
			boolean bFirstField = true;
			for (String duplField : duplFieldList) {
				if (!bFirstField) {
					duplSB.append(" AND ");
				}
				bFirstField = false;
				duplSB.append(duplField).append(" = ?"); // TODO check this is right
			}
			dupl = duplSB.toString();
			lgr.info("DUPLICATE SELECT: " + dupl);
			duplStmt = _trg.prepareStatement(dupl);
		}

		int rowCount = 0;
		int batchCount = 0;
		int skipCount = 0;
		int insertCount = 0;
		int duplicate = 0;
		int batches = 0;
		long start = System.currentTimeMillis();
		boolean bNoBatch = _params.isNoBatch();
		myStatus.setCurrentRow(0L);
		
		// batchCount counts every row that passes the type filter, duplicates included, while
		// insertCount counts only rows the driver reports as inserted.
		while (rows.next()) {
			rowCount++;

			// skip bad types
			if (bIsObjectTypeTable && _params.ignoreITypeListContains(rows.getString("i_type"))) {
				skipCount++;
				continue;
			}

			batchCount++;
			boolean bDupl = false;

			if (duplCheckField != null) {
				int ix = 1;
				for (String thisDuplField : duplFieldList) {
					// Duplicate parameters are bound as strings from source columns of the same
					// names, in list order starting at parameter 1.
					duplStmt.setString(ix, rows.getString(thisDuplField));
					ix++;
				}

				ResultSet rsDupl = duplStmt.executeQuery();
				if (rsDupl.next()) {
					bDupl = true;
				}
				rsDupl.close();

			}

			if (!bDupl) {
				insStmt.clearParameters();

				for (int ix=1; ix <= insFieldCount; ix++) {
					String rowValue = null;
					String srcColName = srcToTrg.get(ix-1);
					String colName = trgColumns.get(ix-1);
					if (!srcColName.equals("NO_MATCH")) {
							rowValue = rows.getString(srcColName);
					} 

					if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_VALUES")) && lgr.isDebugEnabled()) {
						lgr.debug("READ: "  + colName + "=" + rowValue);
					}

					if (bHasOverrides) {
						// also updates rowValue appropriately
						rowValue = overrides.apply(colName.toLowerCase(), rowValue);
					}
					// Date rule: a value matching a source default date becomes the target
					// default. Null becomes the target default except in tables ending in _r.
					// Longer values are cut to 21 characters, e.g. "2001-02-03 04:05:06.789"
					// becomes "2001-02-03 04:05:06.7".
					if (isDate.get(ix-1).booleanValue()) {
						// check if its default and equivalent target date exists
						// check string is > 21 characters
						if (isDefaultDate(rowValue)) {
							rowValue = targetDefaultDate;
						} else if (rowValue == null) {
							if (!tableName.toLowerCase().endsWith("_r")) {
								rowValue = targetDefaultDate;
							}
						} else if ( rowValue.length() > 21 ) {
							rowValue = rowValue.substring(0,21);
						}

					}
					// With nulls disallowed and a table not ending in _r, a null _id column gets
					// the fixed sixteen-character literal unless listed in EXEMPT_ID_FROM_DEFAULT.
					// Other columns get a single space, except i_property_bag, which stays null.
					if (!bAllowNULL) {
						// check if NULL column passed in that must not be null
						if (rowValue == null) {
							if (!tableName.toLowerCase().endsWith("_r")) {
								if (colName.toLowerCase().endsWith("_id")) {
                                    if(ignoreIdColumn(colName))
                                    {
                                        lgr.debug("Skip default value for column: "+colName);
                                    }
                                    else
                                    {    
									    rowValue = "0000000000000000";
                                    }
								} else {
									if (!colName.equalsIgnoreCase("i_property_bag")) {
										rowValue = " "; // TODO check if this is appropriate
									}
								}
							}
						}
					}

					if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_VALUES")) && lgr.isDebugEnabled()) {
						lgr.debug(" WRITE: "  + rowValue);
					}
					
					// Typed binding happens only when the target shim asks for it; otherwise every
					// value, dates and numbers included, is bound with setString.
					if (_trg.requiresSpecificSetMethod()) {
						if (paramType.get(ix-1).equalsIgnoreCase("int") || paramType.get(ix-1).equalsIgnoreCase("boolean")) {
							if (rowValue != null) {
							  // Integer example: "42" binds setInt 42. "12.5" passes isNumber but
							  // parseInt throws, so it binds as BigDecimal 12.5. A non-numeric
							  // string such as "abc" binds 0, and null binds SQL NULL.
							  if (NumberUtils.isNumber(rowValue)) {
								  try {
									  insStmt.setInt(ix, Integer.parseInt(rowValue));
								  } catch (NumberFormatException nfe) {
									  insStmt.setBigDecimal(ix, new BigDecimal(rowValue));
								  }
							  }
							  else {
								  insStmt.setInt(ix, 0);
							  }
							} else {
							  insStmt.setNull(ix, Types.INTEGER);
							}
						} else if (paramType.get(ix-1).equalsIgnoreCase("float")) {
							if (rowValue != null) {
							  if (NumberUtils.isNumber(rowValue))
							  	insStmt.setFloat(ix, Float.parseFloat(rowValue));
							  else
								insStmt.setFloat(ix, 0);
							} else {
							  insStmt.setNull(ix, Types.FLOAT);
							}
						}
						else if (paramType.get(ix-1).equalsIgnoreCase("bit")) {
							insStmt.setObject(ix, rowValue, Types.BIT);
						}
						else if (paramType.get(ix-1).equalsIgnoreCase("date")) {
							if (rowValue != null) {
								// SimpleDateFormat.parse reads from the start and ignores trailing
								// text, so the fraction left by the 21-character cut is dropped;
								// text not starting in this pattern throws ParseException out of
								// migrateTable.
								SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								insStmt.setTimestamp(ix, new Timestamp(DATEFORMAT.parse(rowValue).getTime()));
							} else {
								insStmt.setNull(ix, Types.DATE);
							}
						} else {
							if (bHasCharsetConversion) {
								if (rowValue != null) {
									// Re-decodes the source-charset bytes of the string as if they
									// were target-charset bytes; changed values are logged at info
									// level.
									byte[] bytes = rowValue.getBytes(srcCS);
									String convValue = new String(bytes, trgCS);
									insStmt.setString(ix, convValue);
									if (!rowValue.equals(convValue)) {
									    lgr.info("String: " + rowValue + " converted to " + convValue);
									}
								} else {
									insStmt.setString(ix, rowValue);
								}
							} else {
								insStmt.setString(ix,rowValue);
							}
						}
						
					} else {
						if (bHasCharsetConversion && rowValue != null) {
							byte[] bytes = rowValue.getBytes(srcCS);
							insStmt.setString(ix,new String(bytes, trgCS));
						} else {
							insStmt.setString(ix,rowValue);
						}
					}

				}
				
				// In single-row mode an insert failure logs every selected source column of the
				// failing row by position, then rethrows. The outer catch then rolls back and
				// closes both connections.
				if (bNoBatch) {
					int r2;
					try {
						r2 = insStmt.executeUpdate();
						if (r2 != 1) {
							lgr.error("INSERT count incorrect: " + r2);
							myStatus.incrementErrorCount();
						}
						insertCount += r2; 
						myStatus.setCurrentRow(insertCount);
						isDirty = true;
						
					} catch (Exception e) {
						lgr.error("Error executing INSERT for table "+tableName
								+ ": " + e.getMessage(), e);
						for (int ixx=1; ixx <= selFieldCount; ixx++) {
							String rowValue = rows.getString(ixx);
							String colName = rows.getMetaData().getColumnName(ixx);
							lgr.error(colName + "=" + rowValue);
						}
						throw e;
					}
				}
				else {
					insStmt.addBatch();
				}

				// The batch counter is also used in single-row mode, where it only times commits
				// and stop-file checks. Commits happen every getBatchesToCommit flushes, e.g.
				// limit 500 and 4 batches per commit gives a commit every 2000 counted rows.
				if (batchCount == _params.getBatchLimit()) {
					batchCount = 0;
					batches++;
					try {
						if (!bNoBatch) {
                            lgr.info("Inserting batch of size : " + _params.getBatchLimit() + " into Table: " + tableName);
                            int r[] = insStmt.executeBatch();
							lgr.info("--------Inserted " + _params.getBatchLimit() + " records into : " + tableName + "---------");
                            for (int ix=0; ix < r.length; ix++) {
								insertCount += r[ix];
							}
							myStatus.setCurrentRow(insertCount);
							isDirty = true;
						}
					}
					catch (Exception e) {
						lgr.error("Exception executing a batch for table " + tableName + " Message: " + e.getMessage(), e);
						myStatus.incrementErrorCount();
						if (e instanceof SQLException) { // error on this statement
							SQLException current = ((SQLException) e).getNextException();
							while (current != null) {
								lgr.error(current.getMessage());
								current = current.getNextException();
							}
						}				   
					}
					if ((batches % _params.getBatchesToCommit()) == 0) {
						lgr.info("C[" + tableName + "], batches=" + batches);
						try {
                            // In dry-run mode nothing is committed, yet isDirty is cleared, so
                            // dropConnections' rollback later discards the inserts.
                            if (!_params.isDryRun()) {
                                    _trg.commit();
                            }
							isDirty = false;
						} catch (Exception e2) {
							lgr.error("Exception commiting data to table " + tableName + ": " + e2.getMessage(), e2);
						}
					}
					
					waitIfStopFileExists();
				}
			} else {
				if (lgr.isDebugEnabled()) {
				  for (String thisDuplField : duplFieldList) {
					  lgr.info("duplicate ignored: " + thisDuplField + "=" + rows.getString(thisDuplField));
				  }
				}
				myStatus.incrementDuplicateCount();
				duplicate++;
			}
		}

		rows.close();

		// Flushes the remainder smaller than the batch limit; in single-row mode there is no batch
		// to flush.
		if (!bNoBatch && batchCount != 0) {
			lgr.info("C[" + tableName + "], batches=" + batches + "-last");
			try {
				int r[] = insStmt.executeBatch();
				isDirty = true;
				for (int ix=0; ix < r.length; ix++) {
					insertCount += r[ix];
				}
				myStatus.setCurrentRow(insertCount);
			}
			catch (Exception e) {
				lgr.error("Exception executing batch for " + tableName + ": " + e.getMessage(), e);
				myStatus.incrementErrorCount();
				if (e instanceof SQLException) { // error on this statement
					SQLException current = ((SQLException) e).getNextException();
					while (current != null) {
						lgr.error(current.getMessage());
						current = current.getNextException();
					}
				}
			}
		}

		// Final commit covers rows inserted since the last periodic commit; it is skipped when
		// nothing is pending or in dry-run mode.
		if (isDirty && !_params.isDryRun()) {
			_trg.commit();
		}

		insStmt.close();

		if (bSetIdentityInsert)
			_trg.execute(setOff);

		commit = System.currentTimeMillis();
		lgr.info("Total Time for table " + tableName + " =" + (commit - start) + "ms, inserts = " + insertCount + " rows = " + rowCount + " source rows = " + total
				+ ((skipCount == 0) ? "" : " skipped = " + skipCount) + ((duplicate == 0) ? "" : " duplicates = " + duplicate));

		// The STATS logger gets one CSV line: elapsed ms, table, inserts, rows read, skipped,
		// duplicates.
		Logger.getLogger("STATS").info("" +(commit - start) +"," +tableName+ "," +insertCount+"," +rowCount+ "," +skipCount+ "," +duplicate);

		dropConnections();
		myStatus.setStatusIdle();
		} catch (Exception e) {
			// Any exception, including a rethrown single-row insert failure, rolls back and closes
			// both connections before propagating; the status is then not set back to idle.
			dropConnections();
			throw e;
		}
	}

	/**
	 * Blocks the calling thread while the configured stop file exists, rechecking every 60 seconds
	 * and marking the status paused; returns at once when no stop file name is configured.
	 */
	private void waitIfStopFileExists() throws InterruptedException {
		String fn = _params.getStopFileName();
		if (fn != null) {
			File f = new File(_params.getStopFileName());
			boolean bWasPaused = false;
			while (f.exists()) {
				bWasPaused = true;
				myStatus.setPaused(true);
				lgr.info("[CloneEngine-"+getEngineID()+"] Pausing as stop file exists, will recheck in 60 seconds...");
				Thread.sleep(60000L);
			}
			if (bWasPaused) {
				lgr.info("[CloneEngine-"+getEngineID()+"] Stop file removed, resuming processing");
				myStatus.setPaused(false);
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the source default dates; a null value never matches, so
	 * it falls to the null branch in the caller.
	 */
	private boolean isDefaultDate(String rowValue) {
		for (int x=0; x < sourceDefaultDates.length; x++) {
			if ( sourceDefaultDates[x].equals(rowValue) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "db.dbo." becomes "db" and "schema." becomes "schema"; a prefix without a trailing
	 * dot is returned unchanged.
	 */
	private String cleanPrefix(String prefix) {
		if (prefix.endsWith(".dbo.")) {
			return prefix.substring(0, prefix.length()-5);
		}
		if (prefix.endsWith(".")) {
			return prefix.substring(0, prefix.length()-1);
		}
		return prefix;
	}

    /**
     * Case-insensitive exact match with no trimming, so a list "A, B" exempts "A" and " B" but not
     * "B".
     */
    public boolean ignoreIdColumn(String item)
    {
        if(exemptedIdList != null)
        {
            for(String thisItem : exemptedIdList)
            {
                if(thisItem.equalsIgnoreCase(item))
                    return true;
            }
        }
        return false;
    }

	public CloneThreadStatus3 getStatus() {
		return myStatus;
	}

}
