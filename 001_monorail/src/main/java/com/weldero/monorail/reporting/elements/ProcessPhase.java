/*
 * Holds named counters for one step of a process, plus a description and an order number.
 * getCounter(name, true) creates counters on first use, and add() merges another phase's counters
 * into this one.
 */
package com.weldero.monorail.reporting.elements;

import java.util.HashMap;
import java.util.Set;

public class ProcessPhase {

	HashMap<String, Counter> stats = new HashMap<String, Counter>();
	String _description;
	
	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	int _order;
	
	
	public int getOrder() {
		return _order;
	}

	public void setOrder(int order) {
		this._order = order;
	}


	public ProcessPhase()	{
		
	}
	
	public ProcessPhase(int order)	{
		setOrder(order);
	}

	public ProcessPhase(String descr)	{
		setDescription(descr);
	}
	
	public ProcessPhase(String descr, int order)	{
		setDescription(descr);
		setOrder(order);
	}

	public Counter getCounter(String ctrName)	{
		return getCounter(ctrName, false);
	}
	
	/**
	 * Without createIfAbsent, an unknown name returns null.
	 */
	public Counter getCounter(String ctrName, boolean createIfAbsent)	{
		Counter thisCtr = stats.get(ctrName);
		if (thisCtr == null && createIfAbsent)	{
			thisCtr = new Counter();
			stats.put(ctrName, thisCtr);
		}
		return thisCtr;
	}
	
	/**
	 * Returns the live key view of the map, so removing a name here removes its counter.
	 */
	public Set<String> getCounterNames()	{
		return stats.keySet();
	}
	
	public void add(ProcessPhase addPhase)	{
		// Iterate all the counters in the incoming phase, add them if they don't exist in this phase
		for (String name : addPhase.getCounterNames()) {
			if (stats.containsKey(name)) {
				stats.get(name).add(addPhase.getCounter(name));
			} else {
				// New names get a copy, so later changes to the source phase don't reach this one.
				stats.put(name, addPhase.getCounter(name).copy());				
			}
		}
	}

}
