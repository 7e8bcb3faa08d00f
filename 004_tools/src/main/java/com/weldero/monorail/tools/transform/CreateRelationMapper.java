/*
 * Writes one relation record per mapped document through an EMAFactory. The relation name, child
 * label and permanent-link flag come from configuration, and the parent and child ids are read
 * from the document's configured fields. init only loads configuration. The factory is built from
 * the database passed to the first mapValue or createRelation call and then reused. mapValue
 * leaves the document untouched and returns the property's current value, while createRelation
 * writes one relation from explicit arguments.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.Relation;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.io.IOException;
import java.util.Properties;

public class CreateRelationMapper extends AbstractPropertyValueMapper {
	
	String relationName;
	String parentProperty;
	String childProperty;
	String childLabel;
	boolean bPermLink;
	SingleAttributeSet sngl = new SingleAttributeSet();
	RepeatingAttributeSet rptg = new RepeatingAttributeSet();
	
	EMAFactory f;
	boolean bFirst = true;
	
	public void init() {
		return;
	}
	
	@Override
	public void init(Properties props, String propertyPrefix)
			throws ValueMapperException {
		// Any failure in this block, including the missing-name check below, is rethrown as one
		// generic configuration exception.
		try {
			// Load configuration info that will be reused for each row
			this.relationName = props.getProperty(propertyPrefix+".relationname");
			if (relationName==null) throw new ValueMapperException("RelationName cannot be null/missing");
			this.parentProperty = props.getProperty(propertyPrefix+".parent");
			this.childProperty = props.getProperty(propertyPrefix+".child");
			this.childLabel = props.getProperty(propertyPrefix+".childlabel");
			// parseBoolean yields false when the property is absent or is anything other than
			// "true" in any letter case.
			this.bPermLink = Boolean.parseBoolean(props.getProperty(propertyPrefix+".permanentlink"));


		} catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Invalid configuration for "+this.getClass().getName());
		}
	}	// end of init()

	
	@Override
	public String mapValue(DB db, DBObject dbo, String propName)
			throws ValueMapperException {
		
		String val = (String)dbo.get(propName);
		// Later calls reuse this factory even if they pass a different DB.
		if (bFirst) {
			createFactoryObject(db);
		}
		String parentId = (String)dbo.get(parentProperty);
		String childId = (String)dbo.get(childProperty);
		Relation rel = f.newRelation(this.relationName);
		rel.setChildId(childId);
		rel.setParentId(parentId);
		rel.setChildLabel(childLabel);
		rel.setPermanentLink(bPermLink);
		rel.write();
		return val;
	}	// end of mapValue()
	
	
	// Create relation with specific parameters 
	public void createRelation(DB db, String thisRelationName, String parentId, String childId, String childLabel, boolean bPermAnent) throws ValueMapperException {
		if (bFirst) createFactoryObject(db);
		Relation rel = f.newRelation(thisRelationName);
		rel.setChildId(childId);
		rel.setParentId(parentId);
		rel.setChildLabel(childLabel);
		rel.setPermanentLink(bPermAnent);
		rel.write();
	}	// end of createRelation()
	
	
	// One-time instantiation of EMAFactory instance
	private void createFactoryObject (DB db) throws ValueMapperException {
		// Cleared before construction, so a failed construction is not retried on later calls.
		bFirst = false;
		try {
			f =  new EMAFactory(db.getMongo(),(String)null,db.getName());
		} catch (IOException ioexc) {
			throw new ValueMapperException ("Error initializing EMAFactory/RelationCache: "+ioexc.getMessage());
		}
	}	// end of createFactoryObject()
}
