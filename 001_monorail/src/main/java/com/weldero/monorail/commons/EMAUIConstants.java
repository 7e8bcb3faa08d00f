/*
 * Names of the UI store and its areas for batch status, scripts, connection details and status
 * details. Also holds the field keys and allowed values used to track a batch's last step, last
 * status and current status, and the client, batch and connection identifiers.
 */
package com.weldero.monorail.commons;

public class EMAUIConstants
{

	public static String EMAUI_DB = "EMAUI";
	public static String EMAUI_BATCH_STATUS = "batch_status";
	public static String EMAUI_BATCH_SCRIPT = "batch_script";
	public static String EMAUI_DB_CONNECTION = "db_connection_details";
	public static String EMAUI_MONGO_CONNECTION = "mongo_connection_details";
	public static String EMAUI_REPO_CONNECTION = "repo_connection_details";
	public static String EMAUI_STATUS_DETAILS = "status_details";
	
	public static String NOT_STARTED_YET = "not started yet";

	public static String LAST_STEP = "lastStep";
	
	public static String LAST_STEP_EX = "lastStepEx";

	public static String LAST_STEP_EXTRACTION = "Extraction";
	public static String LAST_STEP_TRANSFORM = "Transform";
	public static String LAST_STEP_INGESTION = "Ingestion";

	/**
	 * LAST_STATUS_ERROR and LAST_STATUS_COMPLETE hold the same strings as STATUS_ERROR and
	 * STATUS_COMPLETE below.
	 */
	public static String LAST_STATUS = "lastStatus";

	public static String LAST_STATUS_ERROR = "error";
	public static String LAST_STATUS_COMPLETE = "complete";

	public static String CURRENT_STATUS = "currentStatus";

	public static String CURRENT_STATUS_READY = "ready";
	public static String CURRENT_STATUS_RUNNING = "running";
	public static String CURRENT_STATUS_CONTINUE = "continue";

	public static String CLIENT_IP = "clientIP";
	
	public static String BATCH_NAME = "batchName";
	
	public static String CONNECTION_NAME = "connectionName";
	
	/**
	 * These match the LAST_STATUS and CURRENT_STATUS values above string for string, so a value
	 * written with either set compares equal.
	 */
	public static String STATUS_ERROR="error";
	
	public static String STATUS_COMPLETE="complete";
	
	public static String STATUS_RUNNING="running";
}
