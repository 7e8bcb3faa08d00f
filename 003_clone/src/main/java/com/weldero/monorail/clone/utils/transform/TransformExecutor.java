/*
 * Reclassifies documents in a target database that match one mapping's old primary group, subgroup
 * and artifact and carry the HYPERCARECORRECT marker, and moves them to a new object type when the
 * category changes. run opens one connection with auto-commit off, prepares the shared statements,
 * resolves the workflow list, then walks the selected rows. Per row, the classification, category
 * and date updates are only batched, while the workflow rows and any type move are executed and
 * committed at once. executeBatches sends the batches after the loop and commits them, and the
 * finally block closes the connection.
 */
package com.weldero.monorail.clone.utils.transform;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each run opens its own connection and closes it in the finally block; the statement and workflow
 * fields are set during run and read by the helper methods.
 */
public class TransformExecutor implements Runnable {

	public Logger lgr = Logger.getLogger(this.getClass());
	private LSMapping lsmap;

	/**
	 * Maps a type name to the i_type value written into dmi_object_type; updateType looks up the
	 * new type here, and a missing key makes the unboxing to int throw NullPointerException.
	 */
	private Map<String, Integer> itypeMap;
	private TransformParameters params;
	private Connection _targetConn;

	/**
	 * Built in prepareStatements and reused for every row: the controlled-doc, common-ref and date
	 * statements collect batches that executeBatches sends, while the type-change statements
	 * execute at once per object.
	 */
	private PreparedStatement cdControlledDocUpdateCat1;
	private PreparedStatement cdControlledDocUpdateCat2;
	private PreparedStatement cdCommonRefModelUpdate;
	private PreparedStatement cdQualityGmpEffectiveTypeInsert;
	private PreparedStatement cdQualityGmpApprovedTypeInsert;
	private PreparedStatement dmiObjectTypeUpdate;
	private PreparedStatement dmSysobjectTypeUpdate;
	private PreparedStatement dateUpdateCat1Docs;
	private PreparedStatement dateUpdateCat2Docs;
	/**
	 * Workflow names written to the repeating rows, resolved once per run by getWfList.
	 */
	private String[] wfList;
	
	/**
	 * Target type names; with the schema in front and _s after, they also name the subtype tables
	 * that updateType inserts into.
	 */
	private String EFFECTIVE_TYPE = "cd_quality_gmp_effective";
	private String APPROVED_TYPE = "cd_quality_gmp_approved";


	public TransformExecutor(LSMapping lsmap, Map<String, Integer> itypeMap, TransformParameters params) {

		this.lsmap = lsmap;
		this.itypeMap = itypeMap;
		this.params = params;
	}

	@Override
	public void run() {

		try {

			// A mapping flagged with an invalid category or a missing artifact combination is
			// logged and skipped without opening a connection.
			if (!lsmap.isCategoryInvalid() && !params.isArtifactComboNotFound()) {
				lgr.info("Processing artifact combination: " + lsmap.getOldPrimaryGroup() + "|" + lsmap.getOldSubGroup() + "|" + lsmap.getNewArtifact() + "");

				// Order matters: the connection must exist before statements are prepared, and
				// wfList must be set before the loop calls updateRepeatingFields.
				initDBConnection();
				prepareStatements();
				this.wfList = getWfList();
				// Rows are matched on the old classification; targetSchema is pasted in front of
				// the table name as is, so it must be empty or end in its own separator.
				String select = "SELECT r_object_id,object_name, r_object_type, approved_date, effective_date "
						+ "from " + params.targetSchema + "cd_quality_gmp_sp " + "where primary_group=? "
						+ "AND subgroup=? "
						+ "AND artifact_name=? "
						+ "AND  cst_string_s_01 ='HYPERCARECORRECT'";

				lgr.info("SQL Select Statement: " + select);

				PreparedStatement selStmt = _targetConn.prepareStatement(select);
				selStmt.setString(1, lsmap.getOldPrimaryGroup());
				selStmt.setString(2, lsmap.getOldSubGroup());
				selStmt.setString(3, lsmap.getOldArtifact());
				ResultSet rows = selStmt.executeQuery();

				while (rows.next()) {
					
					String objectID = rows.getString("r_object_id");
					String currType = rows.getString("r_object_type");
					// Same for every row, since it depends only on the mapping: category 1 gives
					// the effective type, anything else the approved type.
					String newType = getTypeFromCategory(lsmap.getNewCategory());
					
					/* Get the effective and approve date to check if they should be transformed
					 */
					Date approvedDate = rows.getDate("approved_date");
					Date effectiveDate = rows.getDate("effective_date");

					// Update attributes for cd_common_ref_model doc
					updateCdCommonRefDoc(objectID);
					// Executes and commits at once, unlike the batched updates on either side of
					// it, which stay unsent until executeBatches.
					updateRepeatingFields(objectID);

					// Update attributes for cd_controlled_doc
					updateCdControlledDoc(objectID, newType);
					
					// Perform type transform
					if (!currType.equals(newType)) {

						// Reached only when the stored type differs from the target; otherwise the
						// classification and workflow updates still apply, but nothing moves
						// between subtype tables and no date is copied.
						lgr.info("Type has to be changed for ObjectID: " + objectID + " as category have changed from " + lsmap.getOldCategory() + " to "
								+ lsmap.getNewCategory() + "");
						// The insert into the new subtype, the i_type update, the r_object_type
						// update and the delete from the old subtype table are executed and
						// committed together here.
						updateType(objectID, currType, newType);
						
						/* Update effective and approve date after type has been transformed
						 * And approved or effective date has something.
						 */
						if (isDateUpdateRequired(approvedDate, effectiveDate, newType))
							updateDates(objectID, newType);
					}
				}

				// Sends all batched updates and commits them in one commit; the per-object commits
				// inside the loop have already persisted the workflow and type changes, so the
				// rollback in the catch block reaches only work done since the last commit.
				executeBatches();
				closeStatements();
				rows.close();
				selStmt.close();

				lgr.info("---------- Processing complete for : " + lsmap.getOldPrimaryGroup() + "|" + lsmap.getOldSubGroup() + "|" + lsmap.getOldArtifact() + " ------------");
			} else {
				lgr.error("Invalid target category for combination: " + lsmap.getOldPrimaryGroup() + "|" + lsmap.getOldSubGroup() + "|" + lsmap.getOldArtifact() + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			lgr.error("Error during transformation of artifact combination: " + lsmap.getOldPrimaryGroup() + "|" + lsmap.getOldSubGroup() + "|" + lsmap.getNewArtifact() + "", e);
			// With auto-commit off, this discards whatever ran since the last commit; a failure
			// here is only logged, so the finally block still closes the connection.
			try {
				if (_targetConn != null)
					_targetConn.rollback();
			} catch (SQLException ex) {
				lgr.error("Error during roll back", ex);
			}
		} finally {
			try {
				if (_targetConn != null)
					_targetConn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				lgr.error("Error closing DB Connection", e);
			}
		}
	}
	
	
	/**
	 * Checks the date that updateDates will copy from: the approved_date for the effective type,
	 * the effective_date for the approved type. A missing date maps to year 1700 and fails the >
	 * 1900 test; e.g. an approved_date in 2019 with the effective type gives true, a null one
	 * gives false.
	 */
	private boolean isDateUpdateRequired(Date approvedDate, Date effectiveDate, String newType) {
		
		int approvedYear = getYearFromDate(approvedDate);
		int effectiveYear = getYearFromDate(effectiveDate);
		
		/* Don't try to update date if it has default year(1753) or is null. This would result in
		 * cd_controlled_doc_s table date to default past date.
		 */
		if(newType.equals(EFFECTIVE_TYPE)  && approvedYear != 1753 && approvedYear > 1900)
			return true;
		else if(newType.equals(APPROVED_TYPE)  && effectiveYear != 1753 && effectiveYear > 1900)
			return true;
		return false;
	}
	
	
	/**
	 * Uses a Calendar in the JVM's default time zone and locale, so the year is read in local
	 * time.
	 */
	private int getYearFromDate(Date date) {
		
		int year = 1700; // year used for a missing date, below the accepted range
		
		if(date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.YEAR);
		}
		return year;
	}
	

	/**
	 * Only batches the copy; executeBatches sends it after the category updates, and any type name
	 * other than the two constants adds nothing.
	 */
	private void updateDates(String objectID, String newType) throws SQLException {
		
		if(newType.equals(EFFECTIVE_TYPE)) {
			this.dateUpdateCat1Docs.setString(1, objectID);
			this.dateUpdateCat1Docs.addBatch();
		} else if(newType.equals(APPROVED_TYPE)) {
			this.dateUpdateCat2Docs.setString(1, objectID);
			this.dateUpdateCat2Docs.addBatch();
		}
		
		
	}

	/**
	 * The insert into the new subtype table, the i_type update and the r_object_type update with
	 * i_vstamp raised by one each execute at once, not in a batch. A newType other than the two
	 * constants skips the insert but still changes i_type and r_object_type.
	 */
	private void updateType(String objectID, String oldType, String newType) throws SQLException {

		int iType = itypeMap.get(newType);

		if (newType.equals(EFFECTIVE_TYPE)) {
			cdQualityGmpEffectiveTypeInsert.setString(1, objectID);
			cdQualityGmpEffectiveTypeInsert.setInt(2, 0);
			cdQualityGmpEffectiveTypeInsert.executeUpdate();
		} else if (newType.equals(APPROVED_TYPE)) {
			cdQualityGmpApprovedTypeInsert.setString(1, objectID);
			cdQualityGmpApprovedTypeInsert.setInt(2, 0);
			cdQualityGmpApprovedTypeInsert.executeUpdate();
		}

		dmiObjectTypeUpdate.setInt(1, iType);
		dmiObjectTypeUpdate.setString(2, objectID);
		dmiObjectTypeUpdate.executeUpdate();

		dmSysobjectTypeUpdate.setString(1, newType);
		dmSysobjectTypeUpdate.setString(2, objectID);
		dmSysobjectTypeUpdate.executeUpdate();

		// Delete doc data from old subtype; this commits the whole type change
		deleteFromOldType(objectID, oldType + "_s");

	}

	/**
	 * The table name comes from the stored r_object_type plus _s, so a current type of
	 * cd_quality_gmp_approved deletes from cd_quality_gmp_approved_s. The commit here also
	 * persists the insert and updates that updateType ran before it.
	 */
	private void deleteFromOldType(String objectID, String oldTable) throws SQLException {

		String updateQry = "Delete from " + this.params.targetSchema + "" + oldTable + " where r_object_id=?";

		PreparedStatement updateStmt = _targetConn.prepareStatement(updateQry);
		updateStmt.setString(1, objectID);
		int delCount = updateStmt.executeUpdate();
		lgr.info("Record deleted from " + oldTable + ": having objectID: " + objectID + "" + delCount);
		updateStmt.close();
		commitChanges();
	}

	/**
	 * Only category 1 is matched; 2, 0 or any other value give the approved type.
	 */
	private String getTypeFromCategory(int category) {

		if (category == 1) {
			return "cd_quality_gmp_effective";
		} else {
			return "cd_quality_gmp_approved";
		}
	}

	/**
	 * Rewrites the repeating workflow rows of one object. The existing row count comes from
	 * cd_quality_gmp_rp; the first min(list length, row count) positions are updated, and any
	 * extra list entries are inserted as new rows into all four _r tables. Positions count down
	 * from -1: four workflows and two existing rows update -1 and -2 with entries 0 and 1, then
	 * insert -3 and -4 with entries 2 and 3.
	 */
	private void updateRepeatingFields(String objectID) throws SQLException {

		PreparedStatement cdControlledDocUpdateWf = _targetConn.prepareStatement("update " + params.targetSchema
				+ "cd_controlled_doc_r set wf_process_list = ?, wf_signature_list = ? where i_position=? and r_object_id=?");
		PreparedStatement cdControlledDocInsertWf = _targetConn.prepareStatement("INSERT INTO " + params.targetSchema
				+ "cd_controlled_doc_r (r_object_id, i_position, wf_process_list, i_partition) VALUES (?, ?, ?, 0)");
		PreparedStatement cdCommonRefInsertWf = _targetConn.prepareStatement("INSERT INTO " + params.targetSchema
				+ "cd_common_ref_model_r (r_object_id, i_position, i_partition) VALUES (?, ?, 0)");
		PreparedStatement cdQualityGmpInsertWf = _targetConn.prepareStatement("INSERT INTO " + params.targetSchema
				+ "cd_quality_gmp_r (r_object_id, i_position, i_partition) VALUES (?, ?, 0)");
		PreparedStatement dmSysobjectInsertWf = _targetConn.prepareStatement("INSERT INTO " + params.targetSchema
				+ "dm_sysobject_r (r_object_id, i_position, i_partition) VALUES (?, ?, 0)");

		int repCount = 0;
		int totalWf = this.wfList.length;

		String countQry = "SELECT COUNT(r_object_id) as count from " + this.params.targetSchema + "cd_quality_gmp_rp where r_object_id=?";
		PreparedStatement countStmt = _targetConn.prepareStatement(countQry);
		countStmt.setString(1, objectID);
		ResultSet countsRs = countStmt.executeQuery();

		// No row leaves repCount at 0, so every workflow entry becomes an insert.
		if (countsRs.next())
			repCount = countsRs.getInt("count");
		countsRs.close();
		countStmt.close();

		int updateCount = totalWf < repCount ? totalWf : repCount;

		// Clears wf_process_list on every existing row first, so rows beyond the new list, e.g.
		// positions -4 and -5 when five rows meet three workflows, end up null instead of keeping
		// old values.
		updateWorkFlowList(objectID);

		int i_positon = -1;
		for (int i = 0; i < updateCount; i++) {

			cdControlledDocUpdateWf.setString(1, this.wfList[i]);

			// Only position -1 gets the APPROVESIG signature, and only when isApproveSig is set;
			// every other updated row's signature is set to null.
			if (i_positon == -1 && params.isApproveSig())
				cdControlledDocUpdateWf.setString(2, "APPROVESIG");
			else
				cdControlledDocUpdateWf.setString(2, null);

			cdControlledDocUpdateWf.setInt(3, i_positon);
			cdControlledDocUpdateWf.setString(4, objectID);
			cdControlledDocUpdateWf.addBatch();

			i_positon--;
		}

		// i_positon carries on from where the update loop stopped, so inserted positions follow
		// the updated ones without a gap.
		if (totalWf > repCount) {
			for (int i = updateCount; i < totalWf; i++) {

				cdControlledDocInsertWf.setString(1, objectID);
				cdControlledDocInsertWf.setInt(2, i_positon);
				cdControlledDocInsertWf.setString(3, this.wfList[i]);
				cdControlledDocInsertWf.addBatch();

				cdCommonRefInsertWf.setString(1, objectID);
				cdCommonRefInsertWf.setInt(2, i_positon);
				cdCommonRefInsertWf.addBatch();

				cdQualityGmpInsertWf.setString(1, objectID);
				cdQualityGmpInsertWf.setInt(2, i_positon);
				cdQualityGmpInsertWf.addBatch();

				dmSysobjectInsertWf.setString(1, objectID);
				dmSysobjectInsertWf.setInt(2, i_positon);
				dmSysobjectInsertWf.addBatch();

				i_positon--;
			}
		}

		// Every batch is executed even when empty; all five statements are then closed and the
		// work committed.
		int[] updatesCount = cdControlledDocUpdateWf.executeBatch();
		int[] insertCountCdc = cdControlledDocInsertWf.executeBatch();
		int[] insertCountccm = cdCommonRefInsertWf.executeBatch();
		int[] insertCountCqg = cdQualityGmpInsertWf.executeBatch();
		int[] insertCountSys = dmSysobjectInsertWf.executeBatch();

		lgr.info("WFUPDATE - Updated workflow list for ObjectID: " + objectID + " Total rows updated: " + findTotalUpdates(updatesCount));
		lgr.info("WFUPDATE - Inserted into cd_controlled_doc_r: " + findTotalUpdates(insertCountCdc));
		lgr.info("WFUPDATE - Inserted into cd_common_ref_model_r: " + findTotalUpdates(insertCountccm));
		lgr.info("WFUPDATE - Inserted into cd_quality_gmp_r: " + findTotalUpdates(insertCountCqg));
		lgr.info("WFUPDATE - Inserted into dm_sysobject_r: " + findTotalUpdates(insertCountSys));

		cdControlledDocUpdateWf.close();
		cdControlledDocInsertWf.close();
		cdCommonRefInsertWf.close();
		cdQualityGmpInsertWf.close();
		dmSysobjectInsertWf.close();

		commitChanges();
	}

	/**
	 * Commits the clearing on its own, before the new workflow values are batched and sent.
	 */
	private void updateWorkFlowList(String objectID) throws SQLException {

		String updateQry = "update " + this.params.targetSchema
				+ "cd_controlled_doc_r set wf_process_list = null where r_object_id=?";

		PreparedStatement updateStmt = _targetConn.prepareStatement(updateQry);
		updateStmt.setString(1, objectID);
		int nullCount = updateStmt.executeUpdate();
		lgr.info("Set the wf list to null before setting new values for objectID - " + objectID + ": "
				+ nullCount);
		updateStmt.close();
		commitChanges();
	}

	/**
	 * A non-empty list from the parameters wins; otherwise new category 1 gets four default
	 * workflows and category 2 three, and any other category yields null.
	 */
	private String[] getWfList() {

		if (params.getWfList() != null && params.getWfList().length > 0)
			return params.getWfList();
		else if (lsmap.getNewCategory() == 1)
			return new String[] { "1-COLLABORATION", "1-GMP-APPROVE", "1-GMP-APPROVE-REVIEW", "1-PERIODIC" };
		else if (lsmap.getNewCategory() == 2)
			return new String[] { "2-COLLABORATION", "2-GMP-APPROVE", "2-GMP-APPROVE-REVIEW" };

		return null;
	}

	private void closeStatements() {
		lgr.info("Closing prepared statements..");
		try {
			if (cdControlledDocUpdateCat1 != null)
				cdControlledDocUpdateCat1.close();
			if (cdControlledDocUpdateCat2 != null)
				cdControlledDocUpdateCat2.close();
			if (cdCommonRefModelUpdate != null)
				cdCommonRefModelUpdate.close();
			if (cdQualityGmpEffectiveTypeInsert != null)
				cdQualityGmpEffectiveTypeInsert.close();
			if (cdQualityGmpApprovedTypeInsert != null)
				cdQualityGmpApprovedTypeInsert.close();
			if (dmiObjectTypeUpdate != null)
				dmiObjectTypeUpdate.close();
			if (dmSysobjectTypeUpdate != null)
				dmSysobjectTypeUpdate.close();
			this.dateUpdateCat1Docs.close();
			this.dateUpdateCat2Docs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			lgr.error("Error closing prepared statements", e);
		}
	}

	/**
	 * Sends the category, classification and date batches in that order, each logged with its
	 * summed count, and commits them together; the category updates reach cd_controlled_doc_s
	 * before the date copies on the same table.
	 */
	private void executeBatches() throws SQLException {

		int[] updates;
		if (cdControlledDocUpdateCat1 != null) {
			lgr.info("Executing batch to update cd_controlled_doc_s table for Cat1..");
			updates = cdControlledDocUpdateCat1.executeBatch();
			lgr.info("Total number of records updated in cd_controlled_doc_s: " + findTotalUpdates(updates));
		}

		if (cdControlledDocUpdateCat2 != null) {
			lgr.info("Executing batch to update cd_controlled_doc_s table for Cat2 ..");
			updates = cdControlledDocUpdateCat2.executeBatch();
			lgr.info("Total number of records updated in cd_controlled_doc_s: " + findTotalUpdates(updates));
		}

		if (cdCommonRefModelUpdate != null) {
			lgr.info("Executing batch to update cd_common_ref_model_s table for all categories");
			updates = cdCommonRefModelUpdate.executeBatch();
			lgr.info("Total number of records updated in cd_common_ref_model_s: " + findTotalUpdates(updates));
		}

		lgr.info("Updating effective_date fields in cd_controlled_doc_s table for cat1 documents..");
		int[] countCat1 = this.dateUpdateCat1Docs.executeBatch();
		lgr.info("Total updates to cd_controlled_doc_s table: " + findTotalUpdates(countCat1));

		lgr.info("Updating approved_date fields in cd_controlled_doc_s table for cat2 documents..");
		int[] countCat2 = this.dateUpdateCat2Docs.executeBatch();
		lgr.info("Total updates to cd_controlled_doc_s table: " + findTotalUpdates(countCat2));

		commitChanges();
	}

	/**
	 * With auto-commit off, every commit point becomes a rollback in a dry run, so nothing
	 * persists. Failures are logged and rethrown, so processing stops.
	 */
	public void commitChanges() {
		try {
			if (params.isDryRun()) {
				lgr.warn("Rolling back transaction as this is a dry run!");
				_targetConn.rollback();
			} else {
				lgr.info("Committing the transaction..");
				_targetConn.commit();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			lgr.error("Error during commit or roll back", e);
			throw new RuntimeException("Error during commit or roll back", e);
		}
	}

	/**
	 * Adds the per-statement counts returned by executeBatch; an empty array gives 0, and a driver
	 * returning Statement.SUCCESS_NO_INFO (-2) adds that value too, so the total is a row count
	 * only when counts are reported.
	 */
	public int findTotalUpdates(int[] array) {

		int sum = 0;
		for (int val : array) {
			sum += val;
		}
		return sum;
	}

	/**
	 * Batches the new primary group, subgroup and artifact for every selected object, whether or
	 * not its type changes.
	 */
	private void updateCdCommonRefDoc(String objectID) throws SQLException {

		cdCommonRefModelUpdate.setString(1, lsmap.getNewPrimaryGroup());
		cdCommonRefModelUpdate.setString(2, lsmap.getNewSubgroup());
		cdCommonRefModelUpdate.setString(3, lsmap.getNewArtifact());
		cdCommonRefModelUpdate.setString(4, objectID);
		cdCommonRefModelUpdate.addBatch();
	}

	/**
	 * Category 2 also clears the periodic review fields; both variants mark the row TRANSFORMED
	 * with the current time in cst_string_s_01 and cst_date_s_01.
	 */
	private void updateCdControlledDoc(String objectID, String newType) throws SQLException {

		if (newType.equals(EFFECTIVE_TYPE)) {
			cdControlledDocUpdateCat1.setString(1, objectID);
			cdControlledDocUpdateCat1.addBatch();
		} else if (newType.equals(APPROVED_TYPE)) {
			cdControlledDocUpdateCat2.setString(1, objectID);
			cdControlledDocUpdateCat2.addBatch();
		}
	}

	/**
	 * Loads the driver class by name, then connects; auto-commit is turned off so the explicit
	 * commits, or dry-run rollbacks, in commitChanges decide what persists.
	 */
	private void initDBConnection() throws Exception {

		Class.forName(params.getTargetJdbcDriver());
		this._targetConn = DriverManager.getConnection(params.getTargetJdbcConnection(),
				params.getTargetJdbcUsername(), params.getTargetJdbcPassword());
		_targetConn.setAutoCommit(false);
	}

	/**
	 * Every statement is prepared on the one connection with the schema prefix pasted in front of
	 * the table name; the two date statements copy one date column into the other within the same
	 * row.
	 */
	private void prepareStatements() throws SQLException {

		String cat1UpdateStr = "update " + params.targetSchema
				+ "cd_controlled_doc_s set category=1, cst_string_s_01 ='TRANSFORMED', cst_date_s_01 = now() where r_object_id =?";
		this.cdControlledDocUpdateCat1 = _targetConn.prepareStatement(cat1UpdateStr);

		String cat2UpdateStr = "update " + params.targetSchema
				+ "cd_controlled_doc_s set category=2, periodic_review_due_date=null, next_periodic_review_date=null, review_start_days= null, periodic_review_interval = null, cst_string_s_01 ='TRANSFORMED', cst_date_s_01 = now() where r_object_id =?";
		this.cdControlledDocUpdateCat2 = _targetConn.prepareStatement(cat2UpdateStr);

		String cdCommonUpdateStr = "update " + params.targetSchema
				+ "cd_common_ref_model_s set primary_group=?, subgroup=?, artifact_name=? where r_object_id=?";
		this.cdCommonRefModelUpdate = _targetConn.prepareStatement(cdCommonUpdateStr);

		this.cdQualityGmpEffectiveTypeInsert = _targetConn
				.prepareStatement("INSERT INTO " + params.targetSchema + EFFECTIVE_TYPE + "_s (r_object_id, i_partition) VALUES (?, ?)");

		this.cdQualityGmpApprovedTypeInsert = _targetConn
				.prepareStatement("INSERT INTO " + params.targetSchema + APPROVED_TYPE + "_s (r_object_id, i_partition) VALUES (?, ?)");

		this.dmiObjectTypeUpdate = _targetConn
				.prepareStatement("update " + params.targetSchema + "dmi_object_type set i_type=? where r_object_id=?");

		this.dmSysobjectTypeUpdate = _targetConn.prepareStatement(
				"update " + params.targetSchema + "dm_sysobject_s set r_object_type=?, i_vstamp=i_vstamp+1 where r_object_id=?");
		
		this.dateUpdateCat1Docs = _targetConn.prepareStatement("update " + params.targetSchema + "cd_controlled_doc_s set effective_date=approved_date where r_object_id=?");
		this.dateUpdateCat2Docs = _targetConn.prepareStatement("update " + params.targetSchema + "cd_controlled_doc_s set approved_date=effective_date where r_object_id=?");
		

	}
}
