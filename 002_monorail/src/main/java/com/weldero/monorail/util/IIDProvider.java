package com.weldero.monorail.util;

/**
 * Hands out string IDs from a pool that can be counted and refilled.
 */
public interface IIDProvider {

  public int getIDCount();
  
  public boolean replenish(int amount);

  public String getID();
  
}
