package com.weldero.monorail.util;

import java.sql.Connection;
import java.util.HashMap;

/**
 * This class is a factory class that holds 1 DataTicketProvider per filesystem
 * You call this factory and ask it for a data ticket per filesystem
 * DataTicketFactor handles the correlation and holding
 *
 */
public class DataTicketFactory {

	// TODO: make this generic for the general ID case
	// for now, it just works for Documentum dm_content
	HashMap <String, DataTicketProvider>  idpMap = new HashMap <String, DataTicketProvider>();
	Connection _conn;
	int _blockSize = -1;
	
	public DataTicketFactory (Connection conn, int blockSize)
	{
		_conn = conn;
		_blockSize = blockSize;
	}
	
	
	/**
	 * The first call for a storage ID creates and caches a provider, which reserves a block at
	 * once. Later calls reuse that provider and its block.
	 */
	public String getID(String storageID) throws Exception
	{
		IIDProvider thisdtp;
		if (idpMap.containsKey(storageID))
		{
			thisdtp = idpMap.get(storageID);
		}
		else {
			
			// create a new auto-replenishing provider for this filestore
			try {
				
				thisdtp = new DataTicketProvider (_conn, storageID, _blockSize, true);
				
			} catch (Exception e) {
				
				// A provider that fails to build is not cached, so the next call for the same
				// storage ID tries again.
				throw new Exception ("DataTicketProvider failed to provide new Data tickets");
				
			}
			
			// The cast holds because thisdtp was just built as a DataTicketProvider.
			idpMap.put (storageID, (DataTicketProvider)thisdtp);
			
		}
		
		return thisdtp.getID();
	}
	
}
