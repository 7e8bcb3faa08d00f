/*
 * Collects an aspect's single-value and repeating properties and writes them to MongoDB
 * collections named "aspect.<name>_sp" and "aspect.<name>_rp". Each attribute set is created on
 * first use, which also marks the aspect as having properties. write skips any set that was never
 * created. Repeating values are held as lists per property and turned into rows by list index.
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

/*
 *  Class for writing Aspects
 */
public class Aspect extends AbstractObject
{

    /**
     * Becomes true once either attribute set is created, even if nothing is stored in it
     * afterwards.
     */
    boolean bHasProperties = false;
    RepeatingAttributeSet rptg;
    SingleAttributeSet       sngl;

    String aspectName;

    public Aspect( String name )
    {
        setAspectName( name );
    }


    @Override
    public void write() {
        DB db = getDBConnection();

        // The single-value row holds every stored property plus r_object_id and is inserted once
        // per write.
        if ( sngl != null ) {
            BasicDBObject dbo = new BasicDBObject();
            dbo.putAll(sngl.asMap());
            dbo.put("r_object_id", getObjectId() );

            String spCollName = "aspect." + getAspectName() + "_sp";
            DBCollection spColl;
            if ( db.getCollection(spCollName) == null ) {
                spColl = db.createCollection(spCollName, null);
            }
            else {
                spColl = db.getCollection(spCollName);
            }
            spColl.insert( dbo );
        }

        if ( rptg != null ) {
            int ix = 0;
            boolean bRowHasEntries;

            String rpCollName = "aspect." + getAspectName() + "_rp";
            DBCollection rpColl;
            if ( db.getCollection(rpCollName) == null ) {
                rpColl = db.createCollection(rpCollName, null);
            }
            else {
                rpColl = db.getCollection("aspect." + aspectName + "_rp");
            }

            // Row ix takes the ix-th value of each property that has one, and the loop stops at
            // the first index where no property does. With a = [x, y] and b = [z], row 0 is {a:x,
            // b:z} at position 0, row 1 is {a:y} at position -1, and index 2 ends the loop.
            do {
                bRowHasEntries = false;
                BasicDBObject rpDbo = new BasicDBObject();

                for ( String key : rptg.keySet() ) {
                    ArrayList<String> values = rptg.getValueList(key);
                    if ( values.size() > ix ) {
                        rpDbo.put(key, values.get(ix));
                        bRowHasEntries = true;
                    }
                }

                if ( bRowHasEntries ) {
                    rpDbo.put("r_object_id", getObjectId() );
                    // Positions run 0, -1, -2, and so on, each kept both as a number and as text.
                    rpDbo.put("__num_position", -ix);
                    rpDbo.put("i_position", "" + -ix);
                    ix++;
                    rpColl.insert( rpDbo );
                }
            } while ( bRowHasEntries );
        }
    }

    @Override
    public String getDefaultType()
    {
        return null;
    }

    public void setAspectName( String name ) { aspectName = name; }
    public String getAspectName() { return aspectName; }

    public boolean hasProperties() { return bHasProperties; }

    private void singlePropertiesCheck()
    {
        if ( sngl == null ) {
            sngl = new SingleAttributeSet();
            bHasProperties = true;
        }
    }

    private void repeatingPropertiesCheck()
    {
        if ( rptg == null ) {
            rptg = new RepeatingAttributeSet();
            bHasProperties = true;
        }
    }

    public void setSingleAttribute( String propertyName, String propertyValue)
    {
        singlePropertiesCheck();
        // r_object_type is not stored among the properties; it goes to the object's own type,
        // which getSingleAttribute reads back.
        if ( propertyName.equals("r_object_type") ) {
            setObjectType( propertyValue);
        }
        else {
            sngl.put( propertyName, propertyValue );
        }

    }

    /**
     * Formats the date with dtfmt and passes it to the String overload, so the r_object_type rule
     * applies here too.
     */
    public void setSingleAttribute( String propertyName, Date propertyDateValue)
    {
        setSingleAttribute(propertyName, dtfmt.format(propertyDateValue));
    }

    public String getSingleAttribute( String propertyName )
    {
        if ( propertyName.equals("r_object_type" ) )
            return getObjectType();
        else
            return sngl.get(propertyName);
    }

    public void setRepeatingAttribute( String propertyName, String propertyValue)
    {
        repeatingPropertiesCheck();
        rptg.put( propertyName, propertyValue );
    }

    /**
     * Unlike the single-value Date overload, this stores the formatted text directly, with no
     * special r_object_type handling.
     */
    public void setRepeatingAttribute( String propertyName, Date propertyDateValue)
    {
        repeatingPropertiesCheck();
        rptg.put(propertyName, dtfmt.format(propertyDateValue));
    }


    public void setRepeatingAttribute( String propertyName, String[] propertyValues)
    {
        repeatingPropertiesCheck();
        rptg.put(propertyName, propertyValues );
    }

    /**
     * Merges every entry of values into this aspect's single-value set, creating the set if
     * needed.
     */
    public void applySingleAttributeSet(SingleAttributeSet values)
    {
        singlePropertiesCheck();
        sngl.putAll(values.asMap());
    }

    public void applyRepeatingAttributeSet(RepeatingAttributeSet values)
    {
        repeatingPropertiesCheck();
        rptg.putAll(values.asMap());
    }

    public SingleAttributeSet getSingleAttributeSet()
    {
        return sngl;
    }

    public RepeatingAttributeSet getRepeatingAttributeSet()
    {
        return rptg;
    }
}
