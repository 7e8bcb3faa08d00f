/*
 * Holds one relation between a parent and a child object, plus free-form single and repeating
 * attributes, and writes it to MongoDB in three parts. write() adds a status record to the load
 * collection and one document of fixed relation fields and single attributes to the type's _sp
 * collection. It then adds one document per repeating-value index to the type's _rp collection.
 * Setters that take a Date format it with the inherited dtfmt before storing it.
 */
package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.util.ArrayList;
import java.util.Date;

public class Relation extends AbstractObject {

	String childId;
	/**
	 * These default to a single space rather than null, and the defaults are written as they are
	 * if never set.
	 */
	String childLabel = " ";
	String description = " ";
	String effectiveDate;
	String expirationDate;
	int orderNo = 0;
	String parentId;
	boolean permanentLink;
	String relationName;
	EMAFactory parent;
    /**
     * The getters below hand out these sets themselves, so changes made by callers land in what
     * write() saves.
     */
    protected SingleAttributeSet sngl = new SingleAttributeSet();
    protected RepeatingAttributeSet rptg = new RepeatingAttributeSet();

    protected Relation(EMAFactory mhlpr) {
		parent = mhlpr;
    }

    public String getChildId() {
		return childId;
	}

	public void setChildId(String childId) {
		this.childId = childId;
	}
	
	/**
	 * Stores only the child's object id as it is at call time.
	 */
	public void setChild(AbstractObject child) {
		this.childId = child.getObjectId();
	}
	
	public String getChildLabel() {
		return childLabel;
	}

	public void setChildLabel(String childLabel) {
		this.childLabel = childLabel;
	}

	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = dtfmt.format(effectiveDate);
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = dtfmt.format(expirationDate);
	}

	
	public int getOrderNo() {
		return orderNo;
	}


	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}


	public String getParentId() {
		return parentId;
	}


	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setParent(AbstractObject parent) {
		this.parentId = parent.getObjectId();
	}

	public boolean isPermanentLink() {
		return permanentLink;
	}

	public void setPermanentLink(boolean permanentLink) {
		this.permanentLink = permanentLink;
	}

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

    public void setSingleAttribute(String propertyName, String propertyValue) {
        // r_object_type goes to the object type rather than the single attribute set, and write()
        // uses the object type to name its _sp and _rp collections.
        if (propertyName.equals("r_object_type")) {
            super.setObjectType(propertyValue);
        } else {
            sngl.put(propertyName, propertyValue);
        }
    }

    public void setSingleAttribute(String propertyName, Date propertyDateValue) {
    	this.setSingleAttribute(propertyName, dtfmt.format(propertyDateValue));
    }

    public String getSingleAttribute(String propertyName) {
        if (propertyName.equals("r_object_type")) {
            return super.getObjectType();
        } else {
            return sngl.get(propertyName);
        }
    }

    public void setRepeatingAttribute(String propertyName,
            String propertyValue) {
        rptg.put(propertyName, propertyValue);
    }

    public void setRepeatingAttribute(String propertyName,
            Date propertyDateValue) {
        rptg.put(propertyName, dtfmt.format(propertyDateValue));
    }

    public void setRepeatingAttribute(String propertyName,
            String[] propertyValues) {
    	rptg.put(propertyName, propertyValues);
    }

    /**
     * Copies entries straight into the set, so an r_object_type key here is stored as an ordinary
     * attribute, unlike in setSingleAttribute.
     */
    public void applySingleAttributeSet(SingleAttributeSet values) {
        sngl.putAll(values.asMap());
    }
    
    public void applyRepeatingAttributeSet(RepeatingAttributeSet values) {
        rptg.putAll(values.asMap());
    }

    public SingleAttributeSet getSingleAttributeSet() {
        return sngl;
    }

    public RepeatingAttributeSet getRepeatingAttributeSet() {
        return rptg;
    }

	@Override
	public void write() {
		DB dbconn = getDBConnection();
        String typeName = this.getObjectType();

        // create a dbobject for the load record
        BasicDBObject idDbo = new BasicDBObject();
        idDbo.put("type", typeName);
        idDbo.put("objId", this.getObjectId());
        idDbo.put("status", "extracted");
        idDbo.put("newObjId", "unassigned");
		// The load record marks this object as extracted with no new id assigned yet.
		dbconn.getCollection("load").insert(idDbo);

        // now we do the document
		DBObject dbo = new BasicDBObject();
		dbo.put("r_object_id", this.getObjectId());
        dbo.put("child_id", this.childId);
        dbo.put("child_label", this.childLabel);
        dbo.put("description", this.description);
        dbo.put("effective_date", this.effectiveDate);
        dbo.put("expiration_date", this.expirationDate);
        dbo.put("order_no", ("" + this.orderNo)); // stored as a string
        dbo.put("parent_id", this.parentId);
        // The boolean is stored as "1" or "0".
        dbo.put("permanent_link", permanentLink ? "1" : "0");
        dbo.put("relation_name", this.relationName);

        // Single attributes are added after the fixed fields, so a key such as description in sngl
        // replaces the field value; i_vstamp is put last and is therefore always "1".
        dbo.putAll(this.sngl.asMap());
        dbo.put("i_vstamp", "1");

        dbconn.getCollection(typeName + "_sp").insert(dbo);
        
        // ix indexes into the value lists, while i_position runs -1, -2, -3 and so on in step with
        // it.
        int ix = 0;
        int i_position = -1; // positions count downwards from -1

        boolean rowHasEntries;
        int existingIdCount = super.getMongoRepeatingIdCount();

        // With key a holding three values and key b holding one, the rows come out as {a0, b0} at
        // -1, {a1} at -2 and {a2} at -3. The fourth pass finds no values, inserts nothing and ends
        // the loop.
        do { // while there are indexed values in the repeating set
            rowHasEntries = false;
            DBCollection docRp = dbconn.getCollection(typeName + "_rp");
            DBObject rpDbo = new BasicDBObject();
            rpDbo.put("r_object_id", this.getObjectId());
            rpDbo.put("__num_position", i_position);
            rpDbo.put("i_position", ("" + i_position)); // stored as a string
            i_position--;

            for (String key : rptg.keySet()) {
            	ArrayList<String>al = rptg.getValueList(key);
                if (ix < al.size()) {
                    rpDbo.put(key, al.get(ix));
                    rowHasEntries = true;
                }
            }

            // ix lines up with the ids kept by the superclass, so the first existingIdCount rows
            // keep their earlier _id and later rows get one assigned on insert.
            if (ix < existingIdCount) // reuse the existing Mongo id for this repeating row
            	rpDbo.put("_id", super.getMongoRepeatingId(ix));

            // A row with no values is not inserted and also ends the loop, so output stops at the
            // first index past the end of every list.
            if (rowHasEntries) {
                docRp.insert(rpDbo);
                ix++;
            }

        } while (rowHasEntries);   
	}

	@Override
	public String getDefaultType() {
		return "dm_relation";
	}

}
