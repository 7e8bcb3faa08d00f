package com.weldero.monorail.batch.create;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Reads its settings from the command line through parseParameter, then logs sample rows from one
 * storage area.
 */
public class BatchCreationUtil extends ParseInputParameter{

	private static final Logger lgr = Logger.getLogger(BatchCreationUtil.class);

	private Connection dbConn = null;
	
	/**
	 * Newest rows come first, so "1st" is the most recent row and the last row logged is the
	 * oldest. The storage type is quoted, but the second placeholder is spliced in as raw SQL.
	 */
	private String GET_OBJECTID_LIST_QUERY = "select r_object_id, r_modify_date, r_full_content_size from dm_sysobject_s where a_storage_type='%s' and %s ORDER BY r_modify_date DESC";

	public BatchCreationUtil(String args[]) {
		parseParameter(args);
	}	

	public static void main(String[] args) {
		BatchCreationUtil bc = new BatchCreationUtil(args);
		bc.findNthObjects();
	}


	/**
	 * This method finds every nth record from the result and also find the last object's object id and modify date. 
	 * Pass "-WC" option in command line to pass the filter values which will be added in the WHERE clause in the query to get the result.
	 * This method uses a JDBC connection to get the object list.
	 */
	private void findNthObjects() {
		
		int objectCount = 0;
		long totalSize=0;
		String strObjId = null, date = null;
		
		lgr.info("JDBC Conenction : " + getTargetJdbcConnection());
		lgr.info("JDBC Driver : " + getTargetJdbcDriver());
		lgr.info("User Name : " + getUserName());
		lgr.info("Find every Nth value  : " + getSplitByValue());
		lgr.info("Object Type : " + getWhereClause());
		lgr.info("Storage Type : " + getStorageType());
		
		try {
			
			// A null -wc yields the text "and null", so -wc must hold a complete SQL condition.
			String strQuery = String.format(GET_OBJECTID_LIST_QUERY, getStorageType(), getWhereClause());
			int findNthValue = getSplitByValue();
			lgr.info("strQuery : " + strQuery);

			lgr.info("----- Object List -----");

			Class.forName(getTargetJdbcDriver());

			dbConn = DriverManager.getConnection(getTargetJdbcConnection(), getUserName(), getPassword());
			Statement stmt = dbConn.createStatement();
			// A large fetch size keeps driver round trips few over millions of rows.
			stmt.setFetchSize(50000);
			ResultSet rs = stmt.executeQuery(strQuery);

			while (rs.next()) {
				objectCount++;
				strObjId = rs.getString("r_object_id");
				date = rs.getString("r_modify_date");
				totalSize += rs.getLong("r_full_content_size");
				if(objectCount==1) {
					lgr.info("1st Object Id : " + strObjId + " - Modify Date: "+date);
				}
				// With the default of 5000000, rows 5000000, 10000000 and so on are logged. -sp
				// must be a positive integer.
				if (objectCount % findNthValue == 0) {
					lgr.info(objectCount + "th Object Id : " + strObjId + " - Modify Date: "+date);
				}
			}
			
			// On an empty result this logs count 0 with null id and date.
			lgr.info(objectCount + "th Object Id (Last Object) : " + strObjId + " - Modify Date: "+date + " - Total Size: " + totalSize);
			dbConn.close();
		} catch (ClassNotFoundException e) {
			lgr.error("Error in findNthObjects method " + e.getMessage());
			e.printStackTrace();
		} catch (SQLException e) {
			lgr.error("Error in findNthObjects method " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				// The isClosed check avoids a second close after the close on the success path.
				if (dbConn != null && !dbConn.isClosed()) {
					dbConn.close();
				}
			} catch (SQLException e) {
				lgr.error("Error in closing Connection in findNthObjects method " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

}
