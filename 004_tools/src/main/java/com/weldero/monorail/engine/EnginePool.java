package com.weldero.monorail.engine;

/**
 * Ingestion engines for several threads, sharing one set of parameters.
 */
public class EnginePool {

	private final EngineParameters params;

	public EnginePool(EngineParameters params) {
		this.params = params;
	}
}
