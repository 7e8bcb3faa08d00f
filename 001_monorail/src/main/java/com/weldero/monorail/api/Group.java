/*
 * Holds one group's attributes and member lists and writes it to MongoDB. The output is a load
 * record, a row in the type's _sp collection and one _rp row per repeating-value position. It also
 * writes a companion dm_user load record plus dm_user_sp and dm_user_rp rows, whose object id is
 * the group id with "user" appended. Setters change only in-memory fields, and nothing is stored
 * until write() runs. setGroupName also seeds both supergroup lists with the group's own name, so
 * it belongs before write().
 */
package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Documentum API Group object
 */
public class Group extends AbstractObject{

    /**
     * aliasSetId and the string fields below start as sixteen zeros or a single space, so write()
     * stores those values for any attribute never set. groupName and ownerName start as null.
     */
    String  userObjectId, aliasSetId="0000000000000000";
    String description=" ",
            groupAddress=" ",
            groupAdmin=" ",
            groupClass="group",
            groupDirectoryId= " ",
            groupDisplayName=" ",
            groupGlobalUniqueId=" ",
            groupName,
            groupNativeRoomId="0000000000000000",
            groupSource= " ",
            ownerName;
    /**
     * write() stores each flag as the string "1" when true and "0" when false.
     */
    boolean globallyManaged=false,
            dynamic=false,
            dynamicDefault=false,
            moduleOnly=false,
            protectedFlag=false,
            privateFlag=false,
            replica=false; // i_is_replica

    public String getUserObjectId() {
        return userObjectId;
    }

    public void setUserObjectId(String userObjectId) {
        this.userObjectId = userObjectId;
    }

    public Group(EMAFactory mhlpr) {
        parent=mhlpr;
    }

    public String getAliasSetId() {
        return aliasSetId;
    }

    public void setAliasSetId(String aliasSetId) {
        this.aliasSetId = aliasSetId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGloballyManaged() {
        return globallyManaged;
    }

    public void setGloballyManaged(boolean globallyManaged) {
        this.globallyManaged = globallyManaged;
    }

    public String getGroupAddress() {
        return groupAddress;
    }

    public void setGroupAddress(String groupAddress) {
        this.groupAddress = groupAddress;
    }

    public String getGroupAdmin() {
        return groupAdmin;
    }

    public void setGroupAdmin(String groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    public String getGroupClass() {
        return groupClass;
    }

    public void setGroupClass(String groupClass) {
        this.groupClass = groupClass;
    }

    public String getGroupDirectoryId() {
        return groupDirectoryId;
    }

    public void setGroupDirectoryId(String groupDirectoryId) {
        this.groupDirectoryId = groupDirectoryId;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public void setGroupDisplayName(String groupDisplayName) {
        this.groupDisplayName = groupDisplayName;
    }

    public String getGroupGlobalUniqueId() {
        return groupGlobalUniqueId;
    }

    public void setGroupGlobalUniqueId(String groupGlobalUniqueId) {
        this.groupGlobalUniqueId = groupGlobalUniqueId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Besides storing the name, it clears both supergroup lists and puts the name back as their
     * only entry, so each group lists itself as its own supergroup. Any entries added to those
     * lists before this call are dropped.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
        superGroupsNames.clear();
        superGroupsNames.add(groupName);
        nonDynSuperGroupsNames.clear();
        nonDynSuperGroupsNames.add(groupName);
    }

    public String getGroupNativeRoomId() {
        return groupNativeRoomId;
    }

    public void setGroupNativeRoomId(String groupNativeRoomId) {
        this.groupNativeRoomId = groupNativeRoomId;
    }

    public String getGroupSource() {
        return groupSource;
    }

    public void setGroupSource(String groupSource) {
        this.groupSource = groupSource;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isDynamicDefault() {
        return dynamicDefault;
    }

    public void  setReplica(boolean replica) {
        this.replica = replica;
    }


    public boolean isReplicat() {
        return replica;
    }


    public void setDynamicDefault(boolean dynamicDefault) {
        this.dynamicDefault = dynamicDefault;
    }

    public boolean isModuleOnly() {
        return moduleOnly;
    }

    public void setModuleOnly(boolean moduleOnly) {
        this.moduleOnly = moduleOnly;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public void setProtected(boolean protectedFlag) {
        this.protectedFlag = protectedFlag;
    }

    public boolean isPrivate() {
        return privateFlag;
    }

    public void setPrivate(boolean privateFlag) {
        this.privateFlag = privateFlag;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Repeating attributes. write() puts entry ix of each list into the ix-th _rp row, so the
     * lists need not be the same length. The two supergroup lists stay empty until setGroupName
     * fills them.
     */
    ArrayList<String> userNames=new ArrayList<String>(),
            groupNames=new ArrayList<String>(),
            superGroupsNames=new ArrayList<String>(),
            nonDynSuperGroupsNames=new ArrayList<String>();

    public ArrayList<String> getUserNames() {
        return userNames;
    }

    /**
     * Replaces the whole user list with the given names. addUsersNames appends them in order and
     * keeps duplicates.
     */
    public void setUserNames(List<String> usersNames) {
        userNames.clear();
        addUsersNames(usersNames);
    }

    public void addUsersNames(List<String> usersNames) {
        for(String thisUser:usersNames)
            userNames.add(thisUser);
    }

    /**
     * Appends one user without clearing the list, the same as addUserName; setUserNames is the way
     * to replace the list.
     */
    public void setUserName(String user) {
        userNames.add(user);
    }

    public void addUserName(String user) {
        userNames.add(user);
    }

    public void setUserNames(String[] userNames) {
        this.userNames.clear();
        addUsersNames(userNames);
    }

    public void addUsersNames(String[] userNames) {
        for(String user:userNames)
            this.userNames.add(user);
    }


    public ArrayList<String> getSubGroupNames() {
        return groupNames;
    }

    public void setSubGroupNames(List<String> groupNames) {
        this.groupNames.clear();
        addSubGroupNames(groupNames);
    }

    public void addSubGroupNames(List<String> groupNames) {
        for (String thisSubGroup : groupNames)
            this.groupNames.add(thisSubGroup);
    }

    public void setSubGroupNames(String[] groupNames) {
        this.groupNames.clear();
        addSubGroupNames(groupNames);
    }

    public void addSubGroupNames(String[] groupNames) {
        for(String group:groupNames)
            this.groupNames.add(group);
    }

    /**
     * Replaces the subgroup list with exactly this one name.
     */
    public void setSubGroupName(String groupName) {
        groupNames.clear();
        addSubGroupName(groupName);
    }

    public void addSubGroupName(String groupName) {
        groupNames.add(groupName);
    }

    /**
     * The constructor sets this factory, and write() reads type defaults from it, so it must be
     * non-null when write() runs.
     */
    EMAFactory parent; // for accessing parent

    public EMAFactory getParent() {
        return parent;
    }

    public void setParent(EMAFactory parent) {
        this.parent = parent;
    }

    /**
     * Invoked to write this new Group object, together with its matching dm_user entry, to the MongoDB
     */
    @Override
    public void write(){
        // Two load records come first, one for the group and one for its companion user, both
        // marked extracted with no new id assigned.
        DB dbconn= getDBConnection();
        String typeName=getObjectType();

        // Write Load

        // dm_group
        BasicDBObject idDbo=new BasicDBObject();
        idDbo.put("type",typeName);
        idDbo.put("objId",getObjectId());
        idDbo.put("status","extracted");
        idDbo.put("newObjId","unassigned");
        idDbo.put("group_name", groupName);
        dbconn.getCollection("load").insert(idDbo);

        // dm_user
        idDbo=new BasicDBObject();
        idDbo.put("type","dm_user");
        // The companion user's id is the group id plus "user". The same id is reused for its
        // dm_user_sp and dm_user_rp rows below, which ties the three records together.
        idDbo.put("objId",getObjectId()+"user");
        idDbo.put("status","extracted");
        idDbo.put("newObjId","unassigned");
        idDbo.put("user_name", groupName);
        dbconn.getCollection("load").insert(idDbo);


        // Dm_Group SP

        BasicDBObject spDbo;
        spDbo=new BasicDBObject();
        // Defaults go in first, so each put below overrides any default attribute of the same
        // name.
        spDbo.putAll(parent.getDefaultsForType(typeName)); // load in the defaults for the type

        spDbo.put("alias_set_id",aliasSetId);
        spDbo.put("description", description);
        spDbo.put("globally_managed", globallyManaged?"1":"0");
        spDbo.put("group_address", groupAddress);
        spDbo.put("group_admin", groupAdmin);
        spDbo.put("group_class", groupClass);
        spDbo.put("group_directory_id", groupDirectoryId);
        // The display name starts as a single space, so groupName is used here only after
        // setGroupDisplayName(null).
        if(groupDisplayName==null) {
            spDbo.put("group_display_name", groupName);
        } else {
            spDbo.put("group_display_name", groupDisplayName);
        }
        spDbo.put("group_global_unique_id", groupGlobalUniqueId);
        spDbo.put("group_name", groupName);
        spDbo.put("group_native_room_id", groupNativeRoomId);
        spDbo.put("group_source", groupSource);
        spDbo.put("is_dynamic", dynamic?"1":"0");
        spDbo.put("i_is_replica", replica?"1":"0");
        spDbo.put("is_dynamic_default", dynamicDefault?"1":"0");
        spDbo.put("is_module_only", moduleOnly?"1":"0");
        spDbo.put("is_protected", protectedFlag?"1":"0");
        spDbo.put("is_private", privateFlag?"1":"0");
        // Stored as-is, which is null if setOwnerName was never called.
        spDbo.put("owner_name", ownerName);
        spDbo.put("r_has_events","0");
        spDbo.put("i_vstamp","1");
        spDbo.put("r_object_id",getObjectId());
        dbconn.getCollection(typeName+"_sp").insert(spDbo);


        // ix indexes the four repeating lists, and i_position counts down from -1, one step per
        // row. Example: after setGroupName, with two users and no subgroups, row 1 (i_position -1)
        // gets users_names[0] and both supergroup entries. Row 2 (-2) gets users_names[1] only.
        // The third pass finds nothing and ends the loop, so two rows are written. A group whose
        // four lists are all empty gets no _rp row.
        int ix=0, i_position=-1;
        boolean rowHasEntries;
        do{

            // add as many rows as there are entries for the repeating list with the most entries
            rowHasEntries=false;

            // For Dm_Group

            // add one row in the rp for every element in the list
            BasicDBObject rpDbo=new BasicDBObject();
            rpDbo.put("r_object_id",this.getObjectId());
            rpDbo.put("__num_position",i_position);
            rpDbo.put("i_position",""+i_position);


            if(ix<groupNames.size()){
                rpDbo.put("groups_names", groupNames.get(ix));
                rowHasEntries=true;
            }
            if(ix<userNames.size()){
                rpDbo.put("users_names", userNames.get(ix));
                rowHasEntries=true;
            }
            if(ix<superGroupsNames.size()){
                rpDbo.put("i_supergroups_names", superGroupsNames.get(ix));
                rowHasEntries=true;
            }
            if(ix<nonDynSuperGroupsNames.size()){
                rpDbo.put("i_nondyn_supergroups_names", nonDynSuperGroupsNames.get(ix));
                rowHasEntries=true;
            }
            // Both counters advance before the check. Once a pass finds no entries its row is
            // discarded and the loop stops, so the extra increment has no effect.
            i_position--;
            ix++;
            if(rowHasEntries)
                dbconn.getCollection(typeName+"_rp").insert(rpDbo);
        } while(rowHasEntries);


        // Dm_User SP and RP

        BasicDBObject uSpDbo = new BasicDBObject();
        // User defaults come from the "dm_group.dm_user" key, not plain dm_user. The group name
        // then fills all three user name attributes.
        uSpDbo.putAll(parent.getDefaultsForType("dm_group.dm_user")); // load in the defaults for the type
        uSpDbo.put("r_object_id",getObjectId()+"user");
        uSpDbo.put("user_name",groupName);
        uSpDbo.put("user_os_name",groupName);
        uSpDbo.put("user_login_name",groupName);
        uSpDbo.put("user_address",this.groupAddress);
        uSpDbo.put("user_global_unique_id", groupGlobalUniqueId);
        uSpDbo.put("i_vstamp","1");
        // "1" marks this user row as standing for the group.
        uSpDbo.put("r_is_group","1");
        dbconn.getCollection("dm_user_sp").insert(uSpDbo);

        BasicDBObject uRpDbo = new BasicDBObject();
        uRpDbo.put("r_object_id",getObjectId()+"user");
        // The companion user gets exactly one repeating row, at position -1, holding only its
        // object id.
        uRpDbo.put("i_position","-1");
        dbconn.getCollection("dm_user_rp").insert(uRpDbo);

    }

    /**
     * Subclasses should return their DM default type. If type does not match than DB type will be extracted from object.
     *
     * @return String - DM default object name for this sub-class, override to use
     */
    @Override
    public String getDefaultType(){
        // Fixed type name for groups. write() names its collections from getObjectType(), not
        // directly from this value.
        return "dm_group";
    }



}
