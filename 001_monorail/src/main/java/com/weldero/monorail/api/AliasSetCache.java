/*
 * Keeps one AliasSet per name, creating it through the factory on first request, and later writes
 * every cached set to MongoDB in one pass.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AliasSetCache
{
    public static final Logger LOGGER = LogManager.getLogger(AliasSetCache.class);
    HashMap<String, AliasSet> aliasSetMap = new HashMap<>();
    EMAFactory _emaf;

    protected AliasSetCache(EMAFactory emaf)
    {
        _emaf = emaf;
    }

    /**
     * Keyed on the name alone: ownerName is used only when the set is created, so a later call
     * with a different owner gets the first set unchanged.
     */
    public synchronized AliasSet getCreateAliasSet(String aliasSetName, String ownerName)
    {
        if ( aliasSetMap.containsKey(aliasSetName) ) {
            LOGGER.debug("Cache hit for: " + aliasSetName, null, null);
            return aliasSetMap.get(aliasSetName);
        }

        LOGGER.debug("Create new AccessControlList: " + aliasSetName, null, null);

        AliasSet newAS = _emaf.newAliasSet( aliasSetName, ownerName);
        aliasSetMap.put(aliasSetName, newAS);

        return newAS;
    }

    /**
     * Writes each cached set in HashMap order and keeps the map, so a second call writes every set
     * again.
     */
    public synchronized void writeAll()
    {
        int count = 0;
        for ( String key : aliasSetMap.keySet() ) {
            AliasSet thisAS = aliasSetMap.get(key);
            LOGGER.debug("Writing AliasSet for: " + key, null, null);

            thisAS.write();
            count++;
        }
        LOGGER.info(count + " AliasSet(s) written to Mongo", null, null);
    }

}
