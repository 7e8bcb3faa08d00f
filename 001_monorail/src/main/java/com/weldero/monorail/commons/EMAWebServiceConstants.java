/*
 * User-facing message strings for expired sessions or tokens, generic errors, saving, duplicating
 * or deleting connections, and successful database, store and repository connection tests.
 */
package com.weldero.monorail.commons;

public class EMAWebServiceConstants
{

	public static String SESSION_EXPIRED = "Session Expired";

	public static String TOKEN_EXPIRED = "Invalid Token";
	
	public static String ERROR = "Some Error occured";

	public static String CONNECTION_SAVED = "Connection Saved Successfully";

	public static String CONNECTION_ALREADY_EXIST = "Same Connection name already exist. Please create connection with different name.";
	public static String CONNECTION_DELETED = "Connection Deleted Successfully";
	
	public static String DATABASE_TEST_SUCCESS = "Database Connection Tested successfully";
	public static String MONGO_TEST_SUCCESS = "Mongo Connection Tested successfully";
	public static String REPO_TEST_SUCCESS = "Repo Connection Tested successfully";

}
