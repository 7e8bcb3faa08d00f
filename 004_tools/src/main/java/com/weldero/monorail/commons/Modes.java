package com.weldero.monorail.commons;

/**
 * Ingestion modes of the ingestion engine.
 */
public class Modes {

	/** Objects are added to a repository that already holds others. */
	public static final int MODE_DELTA = 3;
}
