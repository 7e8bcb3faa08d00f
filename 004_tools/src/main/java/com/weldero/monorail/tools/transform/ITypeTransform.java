/*
 * Declares a transform that migrates an object of an old type name to a new one, with the old and
 * new type names exposed. There is one variant with and one without repeating attributes, along
 * with flags for a name change and for multiple targets, and a deInit hook.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;

/** Interface representing a transform for migrating old type data to new
 */
public interface ITypeTransform {

    public abstract String getOldTypeName();

    public abstract String getNewTypeName();

    public abstract boolean applyTypeTransform(DB db, DBObject dbo, 
            boolean abortOnException) throws TransformException;

    public abstract boolean applyTypeTransform(DB db, DBObject dbo, 
            RepeatingAttributeSet repeatingAttributes, 
            boolean abortOnException) throws TransformException;

    public abstract boolean hasNameChange();
    
    public abstract boolean hasMultipleTargets();
    
    public abstract void deInit();
}
