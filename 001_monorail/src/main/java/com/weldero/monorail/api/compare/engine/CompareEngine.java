/*
 * Compares one object as read from a source and as read from a target. Each side is a JDBC
 * connection when its connection string is set, and otherwise the Mongo database reached through
 * EMAFactory. The constructor opens any configured JDBC connections and loads the optional
 * comparison processor. compareObjects or compareObject then resolve the target ID, fetch both
 * Document instances, build a CompareResult and hand it to the processor. Connections and the
 * processor belong to the engine until shutdown closes them, and CompareEnginePool lends each
 * engine to one caller at a time.
 */
package com.weldero.monorail.api.compare.engine;

import com.documentum.fc.common.DfLogger;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.compare.AbstractComparisonProcessor;
import com.weldero.monorail.api.compare.CompareResult;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompareEngine {
	CompareEngineParameters	params;
	int baseType;

	boolean sourceOrig, targetOrig;
	boolean  showObjects = false, findByName;

	/**
	 * Values of baseType checked by compareObject: documents and groups share one path, folders
	 * have their own, and any other value is only logged as invalid.
	 */
	private static final int BASETYPE_DOCUMENT = 1;
	private static final int BASETYPE_FOLDER = 2;
	private static final int BASETYPE_GROUP = 3;
	/**
	 * Null when the matching connection string is unset or setup failed; a null side is read from
	 * Mongo instead.
	 */
	private Connection sourceConn, targetConn;
	/**
	 * Log prefix such as "[Engine-3] ", built once in the constructor, so the pool's later changes
	 * to the shared parameter object do not alter it.
	 */
	private String engineID;

	private boolean bShowTiming=false;

	EMAFactory emaFactory;
	Logger lgr = LogManager.getLogger("COMPARE");

	public CompareEngine(CompareEngineParameters engParams) {
		params = engParams;

		baseType =  params.getBaseType();
		targetOrig = params.isTargetOrig();
		sourceOrig = params.isSourceOrig();
		showObjects = params.isShowObjects();

		findByName = params.isFindByName();

		engineID = "[Engine-" + params.getEngineID() + "] ";

		// A failure here is only logged and leaves emaFactory null, while the Mongo paths below
		// all call through it.
		try {
			emaFactory = new EMAFactory(
					params.getMongoHost(),
					params.getMongoPort(),
					(String) null,
					params.getMongoDB(),
					params.getMongoUsername(),
					params.getMongoPassword()
					);
		}
		catch (Exception e) {
			print("Error creating EMAFactory instance: " +e.getMessage());
			e.printStackTrace();
		}

		if(params.getCRPClassName()!=null) {
			try {
				// The class must extend AbstractComparisonProcessor and have a no-argument
				// constructor; any failure loading or initialising it clears crproc, so
				// comparisons run without post-processing.
				crproc = (AbstractComparisonProcessor) Class.forName(params.getCRPClassName()).newInstance();
				crproc.init();
			}
			catch (Exception e) {
				print("Error initializing Comparison Processor '" + params.getCRPClassName() + "': " +e.getMessage());
				crproc = null;
				e.printStackTrace();
			}
		}
		else {
			print("No post-processing defined");
		}

		// Timing lines are logged only when the JVM system property LOG_TIMING_INFO is "true",
		// ignoring case.
		if("true".equalsIgnoreCase(System.getProperty("LOG_TIMING_INFO"))) {
			bShowTiming=true;
		}

		print("params: " + params);

		// One try covers both sides, so an exception while opening the target connection skips the
		// source setup and leaves sourceConn null. Auto-commit is switched off on each connection
		// that is opened.
		try {
			if(params.getTargetJdbcConnection() != null) {
				Class.forName(params.getTargetJdbcDriver());
				print("Target: DB (" + params.getTargetJdbcConnection() + ")");
				targetConn = DriverManager.getConnection(params.getTargetJdbcConnection(), params.getTargetJdbcUsername(), params.getTargetJdbcPassword());
				targetConn.setAutoCommit(false);
			}
			else {
				print("Target: Mongo (" + params.getMongoHost() + ", DB: " + params.getMongoDB() + "), target-orig: " + (targetOrig));
			}

			if(params.getSourceJdbcConnection() != null) {
				Class.forName(params.getSourceJdbcDriver());
				print("Source: DB (" + params.getSourceJdbcConnection() + ")");
				sourceConn = DriverManager.getConnection(params.getSourceJdbcConnection(), params.getSourceJdbcUsername(), params.getSourceJdbcPassword());
				sourceConn.setAutoCommit(false);
			}
			else {
				print("Source: Mongo (" + params.getMongoHost() + ", DB: " + params.getMongoDB() + "), source-orig: " + (sourceOrig));
			}

		}
		catch (Exception e) {
			print("Error initializing CompareEngine: " +e.getMessage());
			e.printStackTrace();

		}

	}

	public void compareObjects(List<CompareRequest> _payload) {
		for(CompareRequest cr : _payload) compareObject(cr);
	}

	/**
	 * Returns r_object_id from the first row of the table named oType plus "_s" whose group_name
	 * equals objId; for example, type "my_type" reads "my_type_s". No row, or an SQLException,
	 * gives null.
	 */
	private String findIdByName(Connection conn, String oType, String objId) {
		String id = null;

		// the type name forms the table name; the group name is bound as a parameter
		try (PreparedStatement stmt = conn.prepareStatement("SELECT r_object_id FROM " + oType + "_s WHERE group_name = ?")) {
			stmt.setString(1, objId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getString("r_object_id");
			}
			rs.close();
			stmt.close();

		}
		catch (SQLException sqle) {
			sqle.printStackTrace();
		}

		if (id == null) {
			print("Object ID not found in DB for group name: " + objId);
		}
		return id;
	}



	/**
	 * Mongo counterpart of the JDBC lookup: searches the collection named oType plus "_sp" by
	 * group_name and returns the first match's r_object_id, or null.
	 */
	private String findIdByName(DB db, String oType, String objId) {
		DBCursor crsr = db.getCollection(oType + "_sp").find(new BasicDBObject("group_name", objId));
		String newObjId=null;
		if(crsr.hasNext()) {
			newObjId = (String) crsr.next().get("r_object_id");
		}
		else print("Object ID not found in Mongo for group name: " + objId);
		crsr.close();

		return newObjId;
	}


	/**
	 * Maps a source ID to its target ID through the objId and newObjId fields of the "load"
	 * collection; when nothing matches, it returns the source ID itself rather than null.
	 */
	private String findNewId(DB db, String objId) {
		DBCursor crsr = db.getCollection("load").find(new BasicDBObject("objId", objId));
		String newObjId=null;
		if(crsr.hasNext()) {
			newObjId = (String) crsr.next().get("newObjId");
		}
		else {
			print("Object ID not found, using source ID");
			newObjId=objId;
		}
		crsr.close();

		return newObjId;


	}

	private void print(String message) {
		lgr.info(engineID + message);

	}

	private void compareObject(CompareRequest cr) {
		compareObject(cr.getObjectId(), cr.getOrigType(), cr.getNewType());
	}


	/**
	 * Null when no processor class is configured or the class failed to load; compareObject then
	 * skips post-processing, and the pool leaves this engine out of its report.
	 */
	AbstractComparisonProcessor crproc;

	public void compareObject(String objId, String oType, String nType) {

		print("Comparing: " + objId + " (Old Type: " + oType	+ ", New Type: " + nType + ") Find by name: " + findByName);

		// The target ID is resolved in one of three ways. With findByName, objId is treated as a
		// group name and both IDs are looked up by it, and either lookup may return null. With a
		// target DB, the Mongo "load" mapping is used. With Mongo on both sides, the same ID is
		// reused.
		if (baseType == BASETYPE_DOCUMENT || baseType == BASETYPE_GROUP) { // Document, or a group found by its name

			String newObjId;
			if(findByName) {
				String name = objId;
				if(sourceConn != null) objId = findIdByName(sourceConn, oType, name);
				else objId = findIdByName(emaFactory.getDB(),oType,name);

				if(targetConn != null) newObjId = findIdByName(targetConn, nType, name);
				else newObjId = findIdByName(emaFactory.getDB(), nType, name);

			}
			else if (targetConn != null) {
				newObjId = findNewId(emaFactory.getDB(), objId);
				print("New ID in the target: " +newObjId);
			}
			else {
				newObjId = objId;
				print("Using old ID in the target: "+ newObjId);
			}

			Document origDoc;
			long start1 = System.currentTimeMillis();
			if(sourceConn != null) {
				origDoc = emaFactory.getDocument("Source", sourceConn, objId, oType );
				if(bShowTiming) print("Retrieved source object from DB in: " + (System.currentTimeMillis() - start1) + "ms");
			}
			else {
				// Without a source DB, the flag sent is true whenever there is no target DB or
				// sourceOrig is set, so sourceOrig only matters when the target is a database.
				origDoc = emaFactory.getDocument(objId, oType, (targetConn == null || sourceOrig));
				if(bShowTiming) print("Retrieved source object from Mongo in: " + (System.currentTimeMillis() - start1) + "ms");

			}

			Document newDoc;
			long start2 = System.currentTimeMillis();
			if(targetConn != null) {
				newDoc = emaFactory.getDocument("Target", targetConn, newObjId, nType );
				if(bShowTiming) print("Retrieved target object from DB in: " + (System.currentTimeMillis() - start2) + "ms");
			}
			else {
				newDoc = emaFactory.getDocument(newObjId, nType, targetOrig );
				if(bShowTiming) print("Retrieved target object from Mongo in: " + (System.currentTimeMillis() - start2) + "ms");

			}

			// The comparison happens in the CompareResult constructor; the result is logged before
			// the processor receives it together with both documents.
			CompareResult cr = new CompareResult(origDoc, newDoc);
			print("CompareResult=" + cr);
			if(crproc != null) {
				crproc.processComparisonResult(cr, origDoc, newDoc);
			}

			if (showObjects) {
				print("ORIG=\n" + showObj(origDoc));
				print("NEW=\n" + showObj(newDoc));
			}

		} else if (baseType == BASETYPE_FOLDER) { // Folder
			// Folders ignore the JDBC connections and findByName. Both sides come from Mongo under
			// the same ID, with the flag fixed to true for the source and false for the target.
			// The result goes to standard output, and no processor runs.
			Document origDoc  = emaFactory.getDocument(objId, oType,true);
			Document newDoc = emaFactory.getDocument(objId, nType,false);
			CompareResult cr = new CompareResult(origDoc, newDoc);
			System.out.println("Comparing: " + objId
					+ " (Old Type: " + oType + ", New Type: " + nType + ")");
			System.out.println("CompareResult=" + cr);
			if (showObjects) {
				print("ORIG=\n" + showObj(origDoc));
				print("NEW=\n" + showObj(newDoc));
			}

		} else {
			DfLogger.error(this, "Invalid basetype!", null, null);
			System.out.println("Invalid basetype!");
		}
	}

	/**
	 * Lists the single-valued attributes one "name: value" per line, then appends the repeating
	 * attribute set's toString.
	 */
	private String showObj(Document doc) {
		StringBuffer sb = new StringBuffer();
		for (String k : doc.getSingleAttributeSet().keySet()) {
			sb.append(k + ": " + doc.getSingleAttribute(k) + "\n");
		}
		sb.append(doc.getRepeatingAttributeSet().toString());
		return sb.toString();
	}

	public String getEngineIdent() {
		return engineID;
	}

	public AbstractComparisonProcessor getCRP() {
		return crproc;		
	}

	/**
	 * Called by the pool at shutdown; de-initialises the processor and closes any JDBC connections.
	 */
	public void shutdown() {
		if(crproc != null) {
			crproc.deInit();		
		}		
		// Each connection is closed in its own try, so a failure closing the source still lets the
		// target close.
		try {
			if(sourceConn != null) sourceConn.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if(targetConn != null) targetConn.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
