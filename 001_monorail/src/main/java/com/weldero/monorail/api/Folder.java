package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import java.util.ArrayList;

/**
 * Documentum API folder object
 */
public class Folder extends SysObject {
    /**
     * Written as r_link_cnt, so every incrementLinkCount call must happen before write().
     */
    int linkCount=0;
    /**
     * Constructor for new Folder object
     * @param mhlpr Parent EMAFactory
     */
    protected Folder(EMAFactory mhlpr) {
        super(mhlpr);
    }


    /**
     * Gets fldr path
     * @return String in form like /Templates/My Templates/Newsletters
     */
    public String getFolderPath(){
        // Only the first parent is followed, and a folder with no parent is the top level.
        // Example: Newsletters under Templates gives "/Templates/Newsletters".
        if(parentFolders.size()==0)
            return "/"+sngl.get("object_name");
        else
            return parentFolders.get(0).getFolderPath()+"/"+sngl.get("object_name");
    }

    /**
     * Gets fldr ancestor ids
     * @return list of object ids from the top level folder down to this folder
     */
    public ArrayList<String> getAncestorIds(){
        // The top-level id comes first and this folder's id last, e.g. [cabinetId, parentId,
        // thisId].
        if(parentFolders.size()==0){
            ArrayList<String> al = new ArrayList<String>();
            al.add(getObjectId());
            return al;
        } else {
            ArrayList<String> al = parentFolders.get(0).getAncestorIds();
            al.add(getObjectId());
            return al;
        }
    }

    /**
     * Gets folder link count
     * @return integer count
     */
    public int getLinkCount(){
        return this.linkCount;
    }

    public void incrementLinkCount(){
        this.linkCount++;
    }



    /**
     * Invoked to write this new Folder object to the MongoDB
     * Special handling for cabinets
     */
    @Override
    public void write() {
        DB dbconn = getDBConnection();
        String typeName = getObjectType();

        // alter type if cabinet
        if (!this.hasParentFolders()) {
            // Only a parentless folder whose type is still the default becomes dm_cabinet. Any
            // other type is kept as set.
            if(this.getDefaultType().equals(typeName))
                typeName="dm_cabinet";
        }

        // load
        BasicDBObject idDbo=new BasicDBObject();
        idDbo.put("type",typeName);
        idDbo.put("objId", getObjectId());
        idDbo.put("status","extracted");
        idDbo.put("newObjId","unassigned");
        idDbo.put("folderPath", getFolderPath());
        dbconn.getCollection("load").insert(idDbo);

        DBCollection docSp = dbconn.getCollection(typeName + "_sp");

        BasicDBObject spDbo=new BasicDBObject();

        //  Folder
        spDbo.putAll(parentConn.getDefaultsForType(typeName)); // load in the defaults for the type

        // object attributes; the system attributes below take precedence
        spDbo.putAll(this.sngl.asMap());
        spDbo.put("r_object_id",this.getObjectId());
        spDbo.put("r_object_type",typeName);

        spDbo.put("i_contents_id","0000000000000000");
        spDbo.put("a_content_type"," ");
        spDbo.put("a_storage_type"," ");

        spDbo.put("r_content_size","0");
        spDbo.put("r_full_content_size","0");

        spDbo.put("i_antecedent_id","0000000000000000");
        spDbo.put("i_chronicle_id",getObjectId());
        spDbo.put("i_cabinet_id",getCabinetId());
        spDbo.put("r_link_cnt",""+getLinkCount());

        // safe check v stamp
        if(spDbo.get("i_vstamp")==null){
            // Set only when neither the type defaults nor the object's attributes supplied a
            // value.
            spDbo.put("i_vstamp","1");
        }

        docSp.insert(spDbo);

        // RP processing.

        // add single entry parents if not existing
        if( rptg.getValueList("i_folder_id")==null
                && parentFolders.size()>0){
            for(Folder thisParent:parentFolders){
                // Filled from parentFolders only when no i_folder_id list was given, so an
                // explicit list wins.
                rptg.put("i_folder_id",thisParent.getObjectId());
            }
        }

        // standard tuples
        rptg.put("r_version_label", "1.0,CURRENT".split(","));
        rptg.put("i_ancestor_id", getAncestorIds());
        rptg.put("r_folder_path", getFolderPath());

        boolean rowHasEntries;
        // Row ix takes the ix-th value of every repeating attribute. Shorter lists drop out of
        // later rows, and the loop ends at the first row with no values. Positions run -1, -2, and
        // so on. Example: with 3 ancestor ids and 2 version labels, three rows are written. The
        // third holds only i_ancestor_id if no other list has three values.
        int i_position=-1, ix=0;
        do{

            // add as many rows as there are entries for the repeating list with the most entries
            rowHasEntries=false;

            // load the RP
            DBCollection docRp = dbconn.getCollection(typeName+"_rp");

            // add one row in the rp for every element in the list
            BasicDBObject rpDbo=new BasicDBObject();
            rpDbo.put("r_object_id",this.getObjectId());
            // The position is stored twice: as a number in __num_position and as a string in
            // i_position.
            rpDbo.put("__num_position",i_position);
            rpDbo.put("i_position",""+i_position);
            i_position--;

            for(String key:rptg.keySet()){
                ArrayList<String> al=rptg.getValueList(key);
                if(ix<al.size()){
                    rpDbo.put(key,al.get(ix));
                    rowHasEntries=true;
                }
            }
            if(rowHasEntries){
                docRp.insert(rpDbo);
                ix++;
            }
        } while(rowHasEntries);

    }


    /**
     * Subclasses should return their DM default type. If type does not match than DB type will be extracted from object.
     * Special case is for Cabinets which use Folder default type to avoid altering parent folders
     *
     * @return String - DM default object name for this sub-class, override to use
     */
    @Override
    public String getDefaultType(){
        return "dm_folder";
    }

    /**
     * A false result is what makes write() treat the folder as a cabinet.
     */
    public boolean hasParentFolders(){
            return parentFolders.size()>0;

    }


}
