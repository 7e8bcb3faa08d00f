/*
 * Runnable that borrows one engine from the pool, compares every request in its payload with it,
 * and then returns the engine.
 */
package com.weldero.monorail.api.compare.engine;

import java.util.List;

public class CompareExecutor implements Runnable{
	CompareEnginePool _enginePool;
	List<CompareRequest> _payload;
	boolean _bRepeating;

	public CompareExecutor(CompareEnginePool enginePool, List<CompareRequest> payload, boolean bRepeating) throws Exception{
		_enginePool=enginePool;
		_payload=payload;	
	}
	
	@Override
	public void run(){
		
			CompareEngine engine = null;
			try {
				 engine = _enginePool.getEngine();
				 engine.compareObjects(_payload);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// Release happens even when a comparison threw; if getEngine itself failed, there is
			// nothing to return.
			if(engine!=null) _enginePool.releaseEngine(engine);
				
	}
}
