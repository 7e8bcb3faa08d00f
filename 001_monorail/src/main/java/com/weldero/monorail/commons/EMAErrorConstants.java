/*
 * Fixed error message strings for failures in argument parsing, library initialization, credential
 * checks, cleaning a type's collection, connecting to the source, and the rule-processing,
 * transformation and batch-write steps.
 */
package com.weldero.monorail.commons;

public class EMAErrorConstants
{

	public final static String E_UNEXPECTED = "Unexpected error";
	public final static String E_PARSE = "Error while parsing arguments";
	public static final String E_DFCINIT = "Error while initializing the DFC";
	public static final String E_CREDENTIALS = "Cannot connect to the MongoDB with the configured credentials";
	public static final String E_TYPE_CLEANUP = "Cannot clean the collection corresponding to type";
	public static final String E_SRC_CONNECTION = "Cannot connect with Source with the information specified";
	public static final String E_TRANSFORM_RULE = "Error processing transformation rules";
	public static final String E_TRANSFORM = "Error while performing transformation";
	public static final String E_WRITE = "Error while writing batch of documents in Mongo";
}
