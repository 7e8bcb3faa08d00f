/*
 * Contract for sources of string IDs, with a count and a refill request.
 */
package com.weldero.monorail.repositorytools;

public interface IIDProvider {
	public String getID();
	public int getIDCount();
	public boolean replenish(int idCount);
}
