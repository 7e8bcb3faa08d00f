/*
 * Stores and retrieves an object type string keyed by object id.
 */
package com.weldero.monorail.tools.transform.engine;

public interface ITransformIDtoTypeMap {
    public abstract void put(String r_object_id, String r_object_type);

    public abstract String get(String r_object_id);

}
