/*
 * Keeps one Folder per full path and builds missing ancestors on demand, so each folder it returns
 * is already linked to its parent chain. Folders exist only in memory until writeAll writes every
 * cached folder to MongoDB; both public methods lock the cache.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides functionality to handle folder trees.
 * Writing of parent folders is handled automatically when using this interface for all folder objects.
 */
public class FolderCache{
    
    HashMap<String,Folder> hm=new HashMap<String,Folder>();
    EMAFactory _emaf;
    String separator="/";
    Logger lgr= LogManager.getLogger(this.getClass());
    
    
    protected FolderCache(EMAFactory emaf){
        this._emaf=emaf;
    }
    
    protected FolderCache(EMAFactory emaf,String sep){
        this._emaf=emaf;
        this.separator=sep;
    }
    
    /**
     * Splits off the last path segment. For "/A/B/C", iPos is 3, so the parent "/A/B" is fetched
     * or built recursively first and the new folder is named "C". For "/A" there is no inner
     * separator, so it becomes the top-level folder "A". The offsets assume one leading character
     * before the first name.
     */
    public synchronized Folder getCreateFolder(String folderPath){
        
        if(hm.containsKey(folderPath)){
            lgr.debug("Cache hit for: " + folderPath);
            return hm.get(folderPath);
        } else {
            
            // recurse up the parent folders
            int iPos=folderPath.substring(1).lastIndexOf(separator);
            if(iPos==-1){
                lgr.debug("Creating top level folder for: "+folderPath);
                Folder fldr = _emaf.newFolder(folderPath.substring(1));
                hm.put(folderPath,fldr);
                return fldr;
            } else {
                Folder parentFldr=getCreateFolder(folderPath.substring(0,iPos+1));
                lgr.debug("Creating lower-level folder for: "+folderPath);
                Folder fldr=_emaf.newFolder(folderPath.substring(iPos+2));
                fldr.setParentFolder(parentFldr);
                hm.put(folderPath,fldr);
                return fldr;
            }
           
        }
    }
    
    /**
     * Iterates in HashMap order, so parents are not guaranteed to be written before their
     * children.
     */
    public synchronized void writeAll(){
        int c=0;
        for(String key:hm.keySet()){
            Folder thisFolder=hm.get(key);
            lgr.debug("Writing folder for: "+key);
            thisFolder.write();
            c++;
        }
        lgr.info(c+" Folder(s) written to Mongo");
    }
    
    
    
}
