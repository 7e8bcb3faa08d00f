/*
 * Models an alias set and its aliases, and writes them to MongoDB: a tracking record in "load",
 * one row in dm_alias_set_sp for the set, and one row in dm_alias_set_rp for each alias. AliasSet
 * and its inner Alias each expose a fixed group of fields through their Map methods.
 * getBasicDBObject copies that view into a BasicDBObject, which becomes the base of each inserted
 * row. Callers build the set, attach aliases with addAlias, then call write, which reads the alias
 * list only at that moment.
 */
package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AliasSet extends AbstractObject implements Map
{
    /**
     * Aliases in insertion order; write numbers them in this order, so the first alias gets
     * position -1.
     */
    ArrayList<Alias> aliases = new ArrayList<>();

    /**
     * The three fields exposed through the set's Map view and copied into its dm_alias_set_sp row.
     */
    String objectName, ownerName, objectDescription;
    
    /**
     * These keys name the entries in the Map view and also become the field names of the stored
     * set row.
     */
    public static final String ALIASSET_OBJECT_NAME = "object_name";
    public static final String ALIASSET_OWNER_NAME = "owner_name";
    public static final String ALIASSET_OBJECT_DESCRIPTION = "object_description";

    /**
     * A non-static inner class, so each Alias is created through an enclosing AliasSet, as in
     * aliasSet.new Alias(...). It does not add itself to that set, so addAlias is still needed.
     */
    public class Alias implements Map
    {
        private int aliasCategory;
        private String aliasName;
        private String aliasDescription;
        private String aliasValue;
        private int aliasUserCategory;
        
        /**
         * Field names of the row written for each alias; the user category key is spelled
         * alias_usr_category.
         */
        public static final String ALIAS_CATEGORY = "alias_category";
        public static final String ALIAS_USER_CATEGORY = "alias_usr_category";
        public static final String ALIAS_NAME = "alias_name";
        public static final String ALIAS_DESCRIPTION = "alias_description";
        public static final String ALIAS_VALUE = "alias_value";
        
        public Alias(int cat, String name, String desc, String val, int userCat)
        {
            setAliasCategory(cat);
            setAliasName(name);
            setAliasDescription(desc);
            setAliasValue(val);
            setAliasUserCategory(userCat);   
        }   
        
        /**
         * For aliases without a user category, which is then stored as 0.
         */
        public Alias(int cat, String name, String desc, String val)
        {
            setAliasCategory(cat);
            setAliasName(name);
            setAliasDescription(desc);
            setAliasValue(val);
            setAliasUserCategory(0);
        }

        public int getAliasCategory() {
            return aliasCategory;
        }

        public void setAliasCategory(int aliasCategory) {
            this.aliasCategory = aliasCategory;
        }

        public String getAliasName() {
            return aliasName;
        }

        public void setAliasName(String aliasName) {
            this.aliasName = aliasName;
        }

        public String getAliasDescription() {
            return aliasDescription;
        }

        public void setAliasDescription(String aliasDescription) {
            this.aliasDescription = aliasDescription;
        }

        public String getAliasValue() {
            return aliasValue;
        }

        public void setAliasValue(String aliasValue) {
            this.aliasValue = aliasValue;
        }

        public int getAliasUserCategory() {
            return aliasUserCategory;
        }

        public void setAliasUserCategory(int aliasUserCategory) {
            this.aliasUserCategory = aliasUserCategory;
        }

        /**
         * Builds the row for one alias by copying this object's Map view, so the row holds the
         * five entries from entrySet.
         */
        public DBObject getBasicDBObject() {
            BasicDBObject dbo = new BasicDBObject();
            dbo.putAll(this);
            return dbo;
        }
        
        @Override
        /* Map implementation */
        public int size() {
            return 5;
        }
        
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * The key must be a String or the cast throws ClassCastException; a null key gives false
         * because no constant equals null.
         */
        @Override
        public boolean containsKey(Object key) {
            String k = (String) key;
            return ALIAS_CATEGORY.equals(k) ||
                    ALIAS_USER_CATEGORY.equals(k) ||
                    ALIAS_NAME.equals(k) ||
                    ALIAS_DESCRIPTION.equals(k) ||
                    ALIAS_VALUE.equals(k);
            
        }

        @Override
        public boolean containsValue(Object value) {
            return false;
        }

        @Override
        public Object get(Object key) {
            return null;
        }

        @Override
        public Object put(Object key, Object value) {
            return null;
        }

        @Override
        public Object remove(Object key) {
            return null;
        }

        @Override
        public void putAll(Map m) {
            ;
        }

        @Override
        public void clear() {
            ;
        }

        @Override
        public Set keySet() {
            Set entries = new HashSet();
            entries.add(ALIAS_CATEGORY);
            entries.add(ALIAS_NAME);
            entries.add(ALIAS_DESCRIPTION);
            entries.add(ALIAS_USER_CATEGORY);
            entries.add(ALIAS_VALUE);
            return entries;
        }

        @Override
        public Collection values() {
            return null;
        }

        /**
         * Supplies the values that getBasicDBObject copies. The int categories become text, so
         * category 3 is stored as "3" rather than a number. Name, description and value pass
         * through unchanged, nulls included.
         */
        @Override
        public Set entrySet() {
            Set entries = new HashSet();
            entries.add(new AbstractMap.SimpleEntry<>(ALIAS_CATEGORY, "" + aliasCategory));
            entries.add(new AbstractMap.SimpleEntry<>(ALIAS_NAME, aliasName));
            entries.add(new AbstractMap.SimpleEntry<>(ALIAS_DESCRIPTION, aliasDescription));
            entries.add(new AbstractMap.SimpleEntry<>(ALIAS_USER_CATEGORY, "" + aliasUserCategory));
            entries.add(new AbstractMap.SimpleEntry<>(ALIAS_VALUE, aliasValue));
            return entries;
        }
    }

    /**
     * The description starts as a single space until setObjectDescription replaces it, and the
     * alias list starts empty.
     */
    public AliasSet(String name, String owner)
    {
        setObjectName(name);
        setOwnerName(owner);
        setObjectDescription(" ");
    }

    /**
     * Copies object name, owner name and description from the Map view into a new BasicDBObject;
     * write adds the id and version fields on top.
     */
    public BasicDBObject getBasicDBObject() {
        BasicDBObject dbo = new BasicDBObject();
        dbo.putAll(this);
        return dbo;
    }
    
    public void addAlias(Alias alias)
    {
        aliases.add(alias);
    }

    /**
     * Inserts the tracking record, then the set row, then the alias rows, all sharing
     * getObjectId(). Each call inserts every row again, so a second call duplicates them.
     */
    @Override
    public void write()
    {
        // Tracking record in the load collection: marks this id as extracted, with the new id
        // still "unassigned", and also stores the set name.
        BasicDBObject idDbo = new BasicDBObject();
        idDbo.put("type", "dm_alias_set");
        idDbo.put("objId", getObjectId());
        idDbo.put("status", "extracted");
        idDbo.put("newObjId", "unassigned");
        idDbo.put("alias_set_name", objectName);

        DB dbconn = getDBConnection();
        DBCollection loadColl = dbconn.getCollection("load");
        loadColl.insert(idDbo);

        DBCollection aclSP = dbconn.getCollection("dm_alias_set_sp");
        DBCollection aclRP = dbconn.getCollection("dm_alias_set_rp");

        // The set row is the Map view plus r_object_id, i_vstamp "1" and i_is_replica "0".
        BasicDBObject spDbo = getBasicDBObject();
        spDbo.put("r_object_id", getObjectId());
        spDbo.put("i_vstamp", "1");
        spDbo.put("i_is_replica", "0");
        aclSP.insert(spDbo);

        // One repeating row per alias, positions counting down from -1
        int i_position = -1;
        for (Alias thisAlias : getAliases()) {
            DBObject rpDbo = thisAlias.getBasicDBObject();
            rpDbo.put("r_object_id", getObjectId());
            // The position is stored twice, as a number in __num_position and as text in
            // i_position: three aliases get -1, -2, -3 and "-1", "-2", "-3".
            rpDbo.put("__num_position", i_position);
            rpDbo.put("i_position", "" + i_position);
            i_position--;

            aclRP.insert(rpDbo);
        }
    }

    @Override
    public String getDefaultType()
    {
        return "dm_alias_set";
    }

    /**
     * Fixed at the three keys of keySet whatever the field values are, just as isEmpty is always
     * false.
     */
    @Override
    public int size() {
        return 3;
    }


    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        String k = (String) key;
        return ALIASSET_OBJECT_NAME.equals(k) ||
                ALIASSET_OWNER_NAME.equals(k) ||
                ALIASSET_OBJECT_DESCRIPTION.equals(k);
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    /**
     * Any key other than the three constants, null included, returns null, as does a field that is
     * itself null.
     */
    @Override
    public Object get(Object key) {
        String k = (String) key;
        if ( ALIASSET_OBJECT_NAME.equals(k)) {
            return objectName;
        }
        if (ALIASSET_OWNER_NAME.equals(k)) {
            return ownerName;
        }
        if (ALIASSET_OBJECT_DESCRIPTION.equals(k)) {
            return objectDescription;
        }
        return null;
    }

    @Override
    public Object put(Object key, Object value) {
        return null;
    }

    @Override
    public Object remove(Object key) {
        return null;
    }

    @Override
    public void putAll(Map m) {    
    }

    @Override
    public void clear() {
    }

    @Override
    public Set keySet() {
        Set entries = new HashSet();
        entries.add(ALIASSET_OBJECT_NAME);
        entries.add(ALIASSET_OWNER_NAME);
        entries.add(ALIASSET_OBJECT_DESCRIPTION);
        return entries;
    }

    @Override
    public Collection values() {
        return null;
    }

    @Override
    public Set entrySet() {
        Set entries = new HashSet();
        entries.add(new AbstractMap.SimpleEntry<>(ALIASSET_OBJECT_NAME, objectName));
        entries.add(new AbstractMap.SimpleEntry<>(ALIASSET_OWNER_NAME, ownerName));
        entries.add(new AbstractMap.SimpleEntry<>(ALIASSET_OBJECT_DESCRIPTION, objectDescription));
        return entries;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public String getObjectDescription() {
        return objectDescription;
    }

    public void setObjectDescription(String objectDescription) {
        this.objectDescription = objectDescription;
    }

    /**
     * Returns the live list, so adding to it changes what write inserts.
     */
    public ArrayList<Alias> getAliases() {
        return aliases;
    }
}
