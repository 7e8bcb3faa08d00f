/*
 * Keeps one Group per lowercased name, creates it through the factory on first request, and later
 * writes every cached group in one writeAll pass.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides functionality to handle Group objects. All groups should be added to the cache as a single flush write at the end.
 */
public class GroupCache {

    public static final Logger LOGGER= LogManager.getLogger(GroupCache.class);

    HashMap<String,Group> hm=new HashMap<String,Group>();
    EMAFactory _emaf;

    protected GroupCache(EMAFactory emaf){
        this._emaf=emaf;
    }

    /**
     * Lookup ignores case: "Admins" and "ADMINS" both map to key "admins", and a new group is
     * created with that lowercased name.
     */
    public synchronized Group getCreateGroup(String groupName){
        // lowercase
        String groupToMatch=groupName.toLowerCase();
        if(hm.containsKey(groupToMatch)){
            LOGGER.debug("Cache hit for: " + groupToMatch,null,null);
            return hm.get(groupToMatch);
        } else {
            LOGGER.debug("Create new group: " + groupToMatch,null,null);
            Group newGroup= _emaf.newGroup(groupToMatch);
            hm.put(groupToMatch,newGroup);
            return newGroup;
        }
    }

    /**
     * Calls write() on each cached group, so each adds its own load, _sp, _rp and companion user
     * records.
     */
    public synchronized void writeAll(){
        int c=0;
        for(String key:hm.keySet()){
            Group thisGroup=hm.get(key);
            LOGGER.debug("Writing group for: " + key,null,null);
            thisGroup.write();
            c++;
        }
        LOGGER.info(c + " Group(s) written to Mongo",null,null);
    }



}
