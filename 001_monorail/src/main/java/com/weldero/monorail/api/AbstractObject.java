/*
 * Holds the state that stored objects share: an identifier, a type name, the database handle used
 * when writing, and the ids assigned to their load, single-valued and repeating records.
 * Subclasses supply write and getDefaultType and reach the handle and ids through the protected
 * accessors.
 */
package com.weldero.monorail.api;

import com.mongodb.DB;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class AbstractObject {

	protected EMAFactory parentConn;
	private String objectId;
	/**
	 * Calls the subclass's getDefaultType while the base is being built, before the subclass's own
	 * fields are initialized, so that method must return its value without reading instance
	 * fields.
	 */
	private String typeName = getDefaultType();
	private DB DBConn;
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	Object loadId = null;
	Object mongoId = null;
	/**
	 * One slot per repeating record, addressed by position; setRepeatingId needs the slot to exist
	 * already, so slots are created first with appendRepeatingId.
	 */
	ArrayList<Object> repeatingId = new ArrayList<Object>();

    public String getObjectType() {
    	return typeName;
    }
    
    public void setObjectType(String objType) {
    	typeName = objType;
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    protected DB getDBConnection() {
    	return DBConn;
    }
    
    public void setDBConnection(DB db) {
    	DBConn = db;
    }

    protected boolean hasMongoObjectId() {
    	return (mongoId != null);
    }

    protected Object getMongoObjectId() {
        return mongoId;
    }
    
    protected void setMongoObjectId(Object id) {
        mongoId = id;
    }

    protected Object getMongoLoadId() {
        return loadId;
    }
    
    protected void setMongoLoadId(Object id) {
        loadId = id;
    }
    
    protected Object getMongoRepeatingId(int ix) {
         return repeatingId.get(ix);
    }
    
    protected int getMongoRepeatingIdCount() {
        return repeatingId.size();
     }
    
    /**
     * Returns the live list, so a caller's changes affect this object.
     */
    protected ArrayList<Object> getMongoRepeatingIds() {
    	return repeatingId;
    }
    
    protected void appendRepeatingId(Object id) {
        repeatingId.add(id);
    }

    protected void setRepeatingId(int ix, Object id) {
        repeatingId.set(ix, id);
    }
    
    /**
     * Objects that keep their own attribute sets return them; the others have none.
     */
    public SingleAttributeSet getSingleAttrs() {
        return null;
    }

    /**
     * Returns null by default, like getSingleAttrs, so callers must allow for no repeating set.
     */
    public RepeatingAttributeSet getRepeatingAttrs() {
        return null;
    }

	public abstract void write();
	public abstract String getDefaultType();

}
