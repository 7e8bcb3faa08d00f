/*
 * Binds batches of object ids into SQL IN prepared statements and collects the result rows,
 * grouped by r_object_id. The caller builds the statement text with getInPreStmt, binds one id per
 * placeholder with setObjInPreStmt, and then calls exePreStmt. It uses the one-argument-shorter
 * form for a full batch and the form taking i for a final, partial batch. _isExtract decides
 * whether the source id or newObjId is bound. For dm_relation, dm_assembly, dmr_containment and
 * dm_audittrail the second statement (preStmtR) is neither bound nor run.
 */
package com.weldero.monorail.tools.report;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowsProcessorUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(RowsProcessorUtil.class);
	boolean _isExtract;
	String _type;
	/**
	 * Each thread gets its own formatter, because SimpleDateFormat is not thread-safe.
	 */
	private static ThreadLocal<SimpleDateFormat> simpleDateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
	@Override
	 protected SimpleDateFormat initialValue() {
       return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
     }
	};

	public RowsProcessorUtil(boolean isExtract, String type) {
		_isExtract=isExtract;
		_type=type;
	}

	/**
	 * For example, (3, "... in (") returns "... in (?,?,?)": the loop adds "?," three times and
	 * deleteCharAt removes the trailing comma.
	 */
	public static String getInPreStmt(int inBatchSize, String preFix) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < inBatchSize; i++) {
			builder.append("?,");
		}
		String stmt = preFix + builder.deleteCharAt(builder.length() - 1).toString() + ")";
		LOGGER.info("In Prepared Statement Query :" + stmt);
		return stmt;
	}

	/**
	 * Advances the cursor by one, so the caller must check that a next document exists. i is the
	 * 1-based parameter index in both statements.
	 */
	public void setObjInPreStmt(DBCursor loadIDsCur, PreparedStatement preStmtS, PreparedStatement preStmtR, int i,
			HashMap<String, String> idMap) throws SQLException {
		DBObject idDbo = loadIDsCur.next();
		String srcObjId = (String) idDbo.get("objId");
		String tarObjId = null;
		// INFO: srcObjId and tarObjId same for extract.
		if (_isExtract)
			tarObjId = srcObjId;
		else
			tarObjId = (String) idDbo.get("newObjId");

		preStmtS.setObject(i, tarObjId);
		// preStmtR is left unbound for these four types, matching exePreStmt, which does not run
		// it for them.
		if (!_type.equalsIgnoreCase("dm_relation") 	&& !_type.equalsIgnoreCase("dm_assembly")
				&& !_type.equalsIgnoreCase("dmr_containment") && !_type.equalsIgnoreCase("dm_audittrail")) {
			preStmtR.setObject(i, tarObjId);
		}
		// idMap maps each source id to the id that was bound; during extract the two are equal.
		idMap.put(srcObjId, tarObjId);
	}

	public void setObjInPreStmt(Document idDbo, PreparedStatement preStmtS, PreparedStatement preStmtR, int i,
			HashMap<String, String> idMap) throws SQLException {
		// A null document leaves parameter i unbound for this call.
		if (idDbo != null) {
			String srcObjId = (String) idDbo.get("objId");
			String tarObjId = null;
			// INFO: srcObjId and tarObjId same for extract.
			if (_isExtract)
				tarObjId = srcObjId;
			else
				tarObjId = (String) idDbo.get("newObjId");

			preStmtS.setObject(i, tarObjId);
			if (!_type.equalsIgnoreCase("dm_relation") 	&& !_type.equalsIgnoreCase("dm_assembly")
					&& !_type.equalsIgnoreCase("dmr_containment") && !_type.equalsIgnoreCase("dm_audittrail")) {
				preStmtR.setObject(i, tarObjId);
			}
			idMap.put(srcObjId, tarObjId);
		}
	}

	public void exePreStmt(int inBatchSize, HashMap<String, List<HashMap<String, String>>> rowsS,HashMap<String, List<HashMap<String, String>>> rowsR, PreparedStatement preStmtS, PreparedStatement preStmtR) throws Exception {
		// Results are added into the caller's maps. clearParameters afterwards makes the next
		// batch start with no bound values.
		getRowsFromDB(preStmtS, rowsS);

		if (!_type.equalsIgnoreCase("dm_relation") && !_type.equalsIgnoreCase("dm_assembly")&& !_type.equalsIgnoreCase("dmr_containment") && !_type.equalsIgnoreCase("dm_audittrail")) {
			getRowsFromDB(preStmtR, rowsR);
		}
		preStmtS.clearParameters();
		preStmtR.clearParameters();
	}

	/**
	 * i is the first unbound index. For example, with inBatchSize 5 and three ids bound, i is 4,
	 * so parameters 4 and 5 are set to null and every placeholder has a value before the query
	 * runs.
	 */
	public void exePreStmt(int inBatchSize, HashMap<String, List<HashMap<String, String>>> rowsS,HashMap<String, List<HashMap<String, String>>> rowsR, PreparedStatement preStmtS, PreparedStatement preStmtR, int i) throws Exception {

		// clear parameters for all remaining statement parameters.
		while (i <= inBatchSize) {
			preStmtS.setObject(i, null);
			if (!_type.equalsIgnoreCase("dm_relation") && !_type.equalsIgnoreCase("dm_assembly")&& !_type.equalsIgnoreCase("dmr_containment") && !_type.equalsIgnoreCase("dm_audittrail")) {
				preStmtR.setObject(i, null);
			}
			i++;
		}
		getRowsFromDB(preStmtS, rowsS);
		if (!_type.equalsIgnoreCase("dm_relation") && !_type.equalsIgnoreCase("dm_assembly")&& !_type.equalsIgnoreCase("dmr_containment") && !_type.equalsIgnoreCase("dm_audittrail")) {
			getRowsFromDB(preStmtR, rowsR);
		}
	}

	/**
	 * Each row becomes a map from lowercased column name to string value; a null timestamp stays
	 * null here. Rows are appended to the list for their r_object_id, so several rows with one id
	 * stay together, and rows without that column fall under the null key.
	 */
	void getRowsFromDB(PreparedStatement stmt, HashMap<String, List<HashMap<String, String>>> mapIdRows) throws Exception {
		
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			ResultSetMetaData md = rs.getMetaData();
			int columns = md.getColumnCount();
			HashMap<String, String> mapColNameValue = new HashMap<String, String>(columns);
			for (int index = 1; index <= columns; ++index) {
				String colName = md.getColumnName(index);
				String tarColValue = null;
				if (rs.getMetaData().getColumnType(index) == Types.TIMESTAMP) {
					if(rs.getTimestamp(colName)!=null)
						tarColValue = simpleDateFormatHolder.get().format(rs.getTimestamp(colName));
				} else {
					tarColValue = rs.getString(colName);
				}
				mapColNameValue.put(md.getColumnName(index).toLowerCase(), tarColValue);
			}
			/***	Results	of r_assembly table contains seperate row for each child, so group them as per parent id	***/
			if (mapIdRows.containsKey(mapColNameValue.get("r_object_id"))) {
				List<HashMap<String, String>> list = mapIdRows.get(mapColNameValue.get("r_object_id"));
				list.add(mapColNameValue);
			} else {
				List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				list.add(mapColNameValue);
				mapIdRows.put(mapColNameValue.get("r_object_id"), list);
			}
		}
		
	}

}
