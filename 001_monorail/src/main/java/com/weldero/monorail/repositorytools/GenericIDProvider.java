/*
 * Hands out sequential decimal IDs; for example, start 5 gives "5", then "6". getIDCount always
 * returns -1 and replenish always returns true.
 */
package com.weldero.monorail.repositorytools;

public class GenericIDProvider implements IIDProvider {

	long _counter = 0;
	
	public GenericIDProvider()	{
	}

	public GenericIDProvider(long startPoint)	{
		_counter = startPoint;
	}
	
	
	public String getID() {
		return "" + _counter++;
	}


	public int getIDCount() {
		return -1;
	}

	public boolean replenish(int idCount) {
		return true;
	}

}
