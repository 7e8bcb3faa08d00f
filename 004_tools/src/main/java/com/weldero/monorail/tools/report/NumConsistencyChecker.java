/*
 * Counts the rows of each object type that a SQL filter selects in a relational target database,
 * and of several fixed tables, then counts the matching collections in a MongoDB extract database
 * and compares the two lists entry by entry. The constructor opens the JDBC connection.
 * checkNumConsistency passes that connection to every SQL count helper and closes it once they
 * finish, then takes the Mongo counts. Both sides produce DocType entries named "<type>_s" for
 * single-valued data and "<type>_r" for repeating data. These entries are stored in the shared
 * NumCCReport, along with one ErrorInfo per mismatch. call() runs the check as a Callable task and
 * returns its outcome as "true" or "false".
 */
package com.weldero.monorail.tools.report;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.tools.report.NumCCReport.DocType;
import com.weldero.monorail.tools.report.NumCCReport.ErrorInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance suits a single run, because the target connection is closed partway through
 * checkNumConsistency.
 */
public class NumConsistencyChecker implements Callable<String> {
	/**
	 * Target JDBC connection used by getDistinctTypes and getTypeCount; checkNumConsistency closes
	 * it after the last SQL count, and a failing helper closes it before rethrowing.
	 */
	private Connection tarConn;
	/**
	 * Report that receives the DB list, the Mongo list, the error list and the failed status;
	 * DocType and ErrorInfo are inner classes, so they are built through this instance.
	 */
	private NumCCReport nRep;
	private boolean isExtract;
	private String dbSchema;
	private MongoDatabase extractorDB;
	/**
	 * SQL fragment appended verbatim to each filtering query; it must be valid against the alias s
	 * that each of those queries gives to the object table it filters.
	 */
	private String whereClause;
	/**
	 * Names skipped by the check: matched against object types read from dm_sysobject_sp, and
	 * against the fixed names dmr_content, dm_relation, dmr_containment, dm_assembly, dm_acl and
	 * dm_policy.
	 */
	private List<String> excludeTypeList;

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NumConsistencyChecker.class);

	/**
	 * Checker constructor
	 * 
	 * @param tarUrl
	 * @param tarDriver
	 * @param tarPwd
	 * @param tarUser
	 * @param isExtract
	 * @param dbSchema
	 * @param extractorDB
	 */
	public NumConsistencyChecker(String tarDriver, String tarUrl, String tarUser, String tarPwd, boolean isExtract, String dbSchema,
			MongoDatabase extractorDB, String whereClause, List<String> excludeTypeList) throws Exception {
		this.tarConn = new Database().createDBConnection(tarDriver, tarUrl, tarUser, tarPwd);
		this.nRep = new NumCCReport();
		this.isExtract = isExtract;
		// dbSchema is glued directly in front of table names, so it must end with its own
		// separator or be empty; "prod." gives "prod.dm_sysobject_sp".
		this.dbSchema = dbSchema;
		this.extractorDB = extractorDB;
		this.whereClause = whereClause;
		this.excludeTypeList = excludeTypeList;

		// A null exclusion list becomes an empty one, so later contains checks need no null test.
		if (this.excludeTypeList == null) {
			this.excludeTypeList = new ArrayList<String>();
		}
	}

	/**
	 * Check numeric consistency between the target DB and the extract mongoDB
	 */
	public boolean checkNumConsistency() throws Exception {
		boolean errorStatus = false;
		List<String> typeList = null;
		List<DocType> dbTypes = new ArrayList<DocType>();
		List<DocType> mongoTypes = new ArrayList<DocType>();
		List<ErrorInfo> numErrList = new ArrayList<ErrorInfo>();
		/* Calculate document count for the target DB */

		typeList = getDistinctTypes(whereClause);
		// Each type adds two entries, single then repeating; dm_document yields "dm_document_s"
		// then "dm_document_r". The Mongo loop below must add them in the same order, because the
		// final comparison pairs entries by index.
		for (String type : typeList) {
			DocType dTypeS = nRep.new DocType();
			long typeCountS = getTypeCount(type, whereClause, true);
			LOGGER.info("DB type (Single):" + type + "  Count is:" + typeCountS);
			dTypeS.setTypeName(type + "_s");
			dTypeS.setTypeCount(typeCountS);
			dbTypes.add(dTypeS);
			DocType dTypeR = nRep.new DocType();
			long typeCountR = getTypeCount(type, whereClause, false);
			LOGGER.info("DB type (Repeating):" + type + "  Count is:" + typeCountR);
			dTypeR.setTypeName(type + "_r");
			dTypeR.setTypeCount(typeCountR);
			dbTypes.add(dTypeR);
		}

		// The fixed tables follow in a set order, each guarded by the same exclusion name as its
		// Mongo counterpart below; content and ACL add two entries, the others add one.
		if (!excludeTypeList.contains("dmr_content")) {
			dbTypes.add(getContentDBInfo(whereClause, tarConn, true));
			dbTypes.add(getContentDBInfo(whereClause, tarConn, false));
		}

		if (!excludeTypeList.contains("dm_relation")) {
			dbTypes.add(getRelaDBInfo(whereClause, tarConn, true));
		}

		if (!excludeTypeList.contains("dmr_containment")) {
			dbTypes.add(getContainmentDBInfo(whereClause, tarConn, true));
		}

		if (!excludeTypeList.contains("dm_assembly")) {
			dbTypes.add(getAssemblyDBInfo(whereClause, tarConn, true));
		}

		if (!excludeTypeList.contains("dm_acl")) {
			dbTypes.add(getAclDBInfo(whereClause, tarConn, true));
			dbTypes.add(getAclDBInfo(whereClause, tarConn, false));
		}

		if (!excludeTypeList.contains("dm_policy")) {
			dbTypes.add(getPolicyDBInfo(whereClause, tarConn, true));
		}

		nRep.settTypes(dbTypes);
		// Every SQL count is done, so the connection is closed here; tarConn cannot serve a later
		// getDistinctTypes or getTypeCount call unless it is replaced through setTarConn.
		tarConn.close();

		/* Calculate document count for the extract mongoDB */

		for (String type : typeList) {
			// Collections are named after the type with the suffix "_sp" or "_rp", while the
			// entries keep the "_s"/"_r" labels of the DB side so that names match pairwise.
			DocType sTypeS = nRep.new DocType();
			long typeCountS = extractorDB.getCollection(type + "_sp").count();
			LOGGER.info("Mongo type(Single):" + type + "  Count is:" + typeCountS);
			sTypeS.setTypeName(type + "_s");
			sTypeS.setTypeCount(typeCountS);
			mongoTypes.add(sTypeS);
			DocType sTypeR = nRep.new DocType();
			long typeCountR = extractorDB.getCollection(type + "_rp").count();
			LOGGER.info("Mongo type(Repeating):" + type + "  Count is:" + typeCountR);
			sTypeR.setTypeName(type + "_r");
			sTypeR.setTypeCount(typeCountR);
			mongoTypes.add(sTypeR);
		}

		// Same guards and same order as the DB block above; getCollectionMongoInfo applies the
		// _sp/_rp collection naming to the fixed names.
		if (!excludeTypeList.contains("dmr_content")) {
			mongoTypes.add(getCollectionMongoInfo("dmr_content", extractorDB, true));
			mongoTypes.add(getCollectionMongoInfo("dmr_content", extractorDB, false));
		}

		if (!excludeTypeList.contains("dm_relation")) {
			mongoTypes.add(getCollectionMongoInfo("dm_relation", extractorDB, true));
		}

		if (!excludeTypeList.contains("dmr_containment")) {
			mongoTypes.add(getCollectionMongoInfo("dmr_containment", extractorDB, true));
		}

		if (!excludeTypeList.contains("dm_assembly")) {
			mongoTypes.add(getCollectionMongoInfo("dm_assembly", extractorDB, true));
		}

		if (!excludeTypeList.contains("dm_acl")) {
			LOGGER.info("Adding dm_acl to mongo type list to check count");
			mongoTypes.add(getCollectionMongoInfo("dm_acl", extractorDB, true));
			mongoTypes.add(getCollectionMongoInfo("dm_acl", extractorDB, false));
		}

		if (!excludeTypeList.contains("dm_policy")) {
			mongoTypes.add(getCollectionMongoInfo("dm_policy", extractorDB, true));
		}

		nRep.setsTypes(mongoTypes);

		for (int i = 0; i < mongoTypes.size(); i++) {
			LOGGER.info("Types for count check: " + mongoTypes.get(i));
		}

		// Pairs entries by position, relying on both lists having equal length and order. For
		// example, DB "dm_acl_r" = 12 against Mongo "dm_acl_r" = 11 logs a mismatch message,
		// records an ErrorInfo and marks the report failed; matching counts add nothing.
		for (int i = 0; i < mongoTypes.size(); i++) {
			DocType sType = mongoTypes.get(i);
			DocType tType = dbTypes.get(i);
			if (sType.getTypeCount() != tType.getTypeCount()) {
				nRep.setCheckStatus(false);
				errorStatus = true;
				String error = sType.getTypeName() + " count for source:" + sType.getTypeCount()
						+ " is not equal to target count:" + tType.getTypeCount();
				LOGGER.error(error);
				numErrList.add(nRep.new ErrorInfo(sType.getTypeName(), error));
			}
			LOGGER.info("Running:Numeric check for:" + sType.getTypeName() + " complete");
		}

		// The list is stored even when empty, so a passing run leaves an empty error list in the
		// report.
		nRep.setErrorList(numErrList);

		if (errorStatus) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Method to calculate ContentCount
	 * 
	 * @param whereClause
	 * @param conn
	 * @return DocType holding the count
	 */
	public DocType getContentDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		DocType dTypeS = nRep.new DocType();
		String query;

		// Single counts dmr_content_sp rows whose id appears in dmr_content_rp with a parent among
		// the filtered sysobjects; repeating counts the dmr_content_rp rows for those same content
		// ids, one per repeating value.
		if (single) {
			query = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dmr_content_sp WHERE r_object_id IN "
					+ "(SELECT r_object_id FROM " + dbSchema + "dmr_content_rp WHERE parent_id IN " + "(SELECT r_object_id FROM "
					+ dbSchema + "dm_sysobject_sp s WHERE " + whereClause + "))";
			dTypeS.setTypeName("dmr_content_s");
		} else {
			query = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dmr_content_rp WHERE r_object_id IN "
					+ "(SELECT r_object_id FROM " + dbSchema + "dmr_content_rp WHERE parent_id IN "
					+ "(SELECT r_object_id FROM " + dbSchema + "dm_sysobject_sp s WHERE " + whereClause + "))";
			dTypeS.setTypeName("dmr_content_r");
		}

		// With a null connection the query is skipped and the count stays 0, which matches only an
		// empty Mongo collection.
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
				// COUNT yields a single row; the loop keeps the last value read.
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB Content count:" + count);
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to calculate RelationCount
	 * 
	 * @param whereClause
	 * @param conn
	 * @return DocType holding the count
	 */
	public DocType getRelaDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		String table;
		if (single) {
			table = "dm_relation_sp";
		} else {
			table = "dm_relation_rp";
		}
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// Counts relations whose child or parent is a filtered document; a relation with
				// both ends matching is counted once, because the OR is tested per row.
				String sql = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + table + " WHERE child_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ") OR parent_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ")";
				LOGGER.info("SQL:" + sql);
				rs = stmt.executeQuery(sql);
				LOGGER.info("**** Query Execution Complete ****");
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB Relation count:" + count);
		DocType dTypeS = nRep.new DocType();
		dTypeS.setTypeName("dm_relation_s");
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to calculate ContainmentCount
	 * 
	 * @param whereClause
	 * @param conn
	 * @return DocType holding the count
	 */
	public DocType getContainmentDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		String table;
		if (single) {
			table = "dmr_containment_sp";
		} else {
			table = "dmr_containment_rp";
		}
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// Counts dmr_containment_sp rows whose component or parent is a filtered document,
				// each row once.
				rs = stmt.executeQuery("SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dmr_containment_sp WHERE component_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ") OR parent_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ")");
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB Containment count:" + count);
		DocType dTypeS = nRep.new DocType();
		dTypeS.setTypeName("dmr_containment_s");
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to calculate AssemblyCount
	 * 
	 * @param whereClause
	 * @param conn
	 * @return DocType holding the count
	 */
	public DocType getAssemblyDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		String table;
		if (single) {
			table = "dm_assembly_sp";
		} else {
			table = "dm_assembly_rp";
		}
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// Counts dm_assembly_sp rows whose component or parent is a filtered document,
				// each row once.
				rs = stmt.executeQuery("SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dm_assembly_sp WHERE component_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ")" + "OR parent_id IN "
						+ "(SELECT r_object_id FROM " + dbSchema + "dm_document_sp s WHERE " + whereClause + ")");
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB Assembly count:" + count);
		DocType dTypeS = nRep.new DocType();
		dTypeS.setTypeName("dm_assembly_s");
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to get ACL count
	 * 
	 * @param whereClause
	 * @param conn
	 * @return
	 */
	public DocType getAclDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		DocType dTypeS = nRep.new DocType();
		String query;

		if (single) {
			// Joins ACLs to filtered sysobjects on object_name = acl_name and owner_name =
			// acl_domain; the IN subquery counts each ACL once, even when many objects share it.
			// Repeating mode counts the dm_acl_rp rows for those same ACL ids.
			query = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dm_acl_sp ac WHERE ac.r_object_id IN "
					+ "(SELECT a.r_object_id FROM " + dbSchema + "dm_acl_sp a, " + dbSchema + "dm_sysobject_sp s WHERE "
					+ "a.object_name = s.acl_name AND a.owner_name = s.acl_domain AND " + whereClause + ")";
			dTypeS.setTypeName("dm_acl_s");
		} else {
			query = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dm_acl_rp ac WHERE ac.r_object_id IN "
					+ "(SELECT a.r_object_id FROM " + dbSchema + "dm_acl_sp a, " + dbSchema + "dm_sysobject_sp s WHERE "
					+ "a.object_name = s.acl_name AND a.owner_name = s.acl_domain AND " + whereClause + ")";
			dTypeS.setTypeName("dm_acl_r");
		}

		if (conn != null) {
			try {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB ACL count:" + count);
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to get Policy count
	 * 
	 * @param whereClause
	 * @param conn
	 * @return
	 */
	public DocType getPolicyDBInfo(String whereClause, Connection conn, boolean single) throws Exception {
		int count = 0;
		ResultSet rs = null;
		Statement stmt;
		String table;
		if (single) {
			table = "dm_policy_sp";
		} else {
			table = "dm_policy_rp";
		}
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// Counts every dm_policy_sp row; whereClause plays no part in this count.
				String sql = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + "dm_policy_sp";
				rs = stmt.executeQuery(sql);
				LOGGER.info("SQL:" + sql);
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
				throw e;
			}
		}
		LOGGER.info("DB Policy count:" + count);
		DocType dTypeS = nRep.new DocType();
		dTypeS.setTypeName("dm_policy_s");
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to calculate count from mongoDB
	 * 
	 * @param collection
	 * @param extractorDB
	 * @return DocType holding the count
	 */
	public DocType getCollectionMongoInfo(String collection, MongoDatabase extractorDB, boolean single) throws Exception {
		long count = 0;
		DocType dTypeS = nRep.new DocType();
		// The flag picks the collection: ("dm_acl", false) counts dm_acl_rp and labels the entry
		// "dm_acl_r", which matches the name getAclDBInfo gives.
		if (single) {
			count = extractorDB.getCollection(collection + "_sp").count();
			dTypeS.setTypeName(collection + "_s");
			LOGGER.info(collection + "_s mongo count" + count);
		} else {
			count = extractorDB.getCollection(collection + "_rp").count();
			dTypeS.setTypeName(collection + "_r");
			LOGGER.info(collection + "_r mongo count" + count);
		}
		dTypeS.setTypeCount(count);
		return dTypeS;
	}

	/**
	 * Method to get distinct types to be considered
	 * 
	 * @param whereClause
	 * @return
	 * @throws Exception
	 */
	public List<String> getDistinctTypes(String whereClause) throws Exception {
		String sql;
		List<String> typeList = new ArrayList<String>();
		ResultSet rs = null;
		Statement stmt;
		// With a null connection the list stays empty, leaving only the fixed tables in the
		// comparison.
		if (tarConn != null) {
			try {
				stmt = tarConn.createStatement();
				// Each distinct r_object_type becomes a type whose <type>_sp and <type>_rp tables
				// getTypeCount later queries.
				sql = "SELECT DISTINCT r_object_type FROM " + dbSchema + "dm_sysobject_sp s WHERE (" + whereClause + ")";
				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					String typeName = rs.getString("r_object_type");
					/* Check if type is there in the excluded list */
					if (excludeTypeList.contains(typeName)) {
						LOGGER.info("Ignoring number comparison for type:" + typeName);
						continue;
					} else {
						typeList.add(typeName);
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				tarConn.close();
				throw e;
			}
		}

		return typeList;
	}

	/**
	 * Method to fetch type count from DB target
	 * 
	 * @param type
	 * @param whereClause
	 * @return
	 * @throws Exception
	 */
	public int getTypeCount(String type, String whereClause, boolean single) throws Exception {
		String sql;
		int count = 0;
		ResultSet rs = null;
		PreparedStatement stmt;
		// Single counts matching rows of <type>_sp. Repeating counts every <type>_rp row belonging
		// to those objects, so an object with three repeating values adds three. The bound
		// parameter limits both counts to objects whose r_object_type is exactly this type.
		if (single) {
			sql = "SELECT COUNT(r_object_id) as CNT FROM " + dbSchema + type + "_sp s WHERE r_object_type = ? AND "
					+ whereClause;
		} else {
			sql = "SELECT COUNT(*) as CNT FROM " + dbSchema + type + "_rp WHERE r_object_id IN" + " (SELECT r_object_id FROM " + dbSchema
					+ type + "_sp s WHERE r_object_type = ? AND " + whereClause + ")";
		}

		LOGGER.info("SQL:" + sql);
		if (tarConn != null) {
			try {
				stmt = tarConn.prepareStatement(sql);
				stmt.setString(1, type);
				rs = stmt.executeQuery();
				while (rs.next()) {
					count = rs.getInt("CNT");
				}
				rs.close();
				stmt.close();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				tarConn.close();
				throw e;
			}
		}
		return count;
	}

	/**
	 * Method to get cabinet object_id
	 * 
	 * @return String
	 * @throws Exception
	 */
	public String getCabIdList(List<String> cabinetList, Connection conn) throws Exception {
		String cabinetID = null;
		String allCabinets = "";
		ResultSet rs = null;
		PreparedStatement stmt;
		if (conn != null) {
			try {
				// One prepared statement is reused for each cabinet name. The ids are quoted and
				// comma-joined, so names A and B with ids x and y give "'x','y'", the form that
				// getFolderCount and getDocumentCount place inside IN (...).
				stmt = conn.prepareStatement("SELECT r_object_id FROM " + dbSchema + "dm_cabinet_sp WHERE object_name = ?");
				for (String cabinet : cabinetList) {
					LOGGER.info("Getting object id for cabinet:" + cabinet);
					stmt.setString(1, cabinet);
					rs = stmt.executeQuery();
					if (rs.next()) {
						cabinetID = rs.getString("r_object_id");
					}
					rs.close();
					allCabinets = allCabinets + "'" + cabinetID + "'" + ",";
				}
				stmt.close();
				// Removes the comma added after the last id.
				allCabinets = allCabinets.substring(0, allCabinets.length() - 1);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
			}
		}
		return allCabinets;
	}

	/********************/
	/** Getter setters **/
	/*******************/

	public Connection getTarConn() {
		return tarConn;
	}

	public void setTarConn(Connection tarConn) {
		this.tarConn = tarConn;
	}

	public long getFolderCount(String cabinetIdList, Connection conn) throws Exception {
		ResultSet rs = null;
		Statement stmt;
		long count = 0;
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// cabinetIdList goes verbatim inside IN (...), so it must already be a quoted,
				// comma-separated list like the one getCabIdList returns.
				rs = stmt.executeQuery(
						"select COUNT(r_object_id) as CNT from " + dbSchema + "dm_folder_sp where i_cabinet_id IN (" + cabinetIdList + ")");
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
			}
		}
		return count;
	}

	public long getDocumentCount(String cabinetIdList, Connection conn) throws Exception {
		long count = 0;
		ResultSet rs = null;
		Statement stmt;
		if (conn != null) {
			try {
				stmt = conn.createStatement();
				// Same shape as getFolderCount but over dm_document_sp, again with cabinetIdList
				// inserted verbatim.
				rs = stmt.executeQuery("select COUNT(r_object_id) as CNT from " + dbSchema
						+ "dm_document_sp where i_cabinet_id IN (" + cabinetIdList + ")");
				while (rs.next()) {
					count = rs.getInt("CNT");
					LOGGER.debug("value of count variable is:" + count);
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				conn.close();
			}
		}
		return count;

	}

	public NumCCReport getnRep() {
		return nRep;
	}

	public void setnRep(NumCCReport nRep) {
		this.nRep = nRep;
	}

	/* Call Method for Threading */

	@Override
	public String call() throws Exception {
		boolean status = false;
		// An exception from the check is logged and turned into a failed report, so the task
		// completes with "false" instead of failing in Future.get.
		try {
			status = checkNumConsistency();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			nRep.setCheckStatus(false);
		}
		if (status != true) {
			LOGGER.error("Numeric consistency check failed");
		} else {
			LOGGER.info("Numeric consistency check passed");
		}
		// The result is "true" only when every paired count matched.
		return String.valueOf(status);

	}

}
