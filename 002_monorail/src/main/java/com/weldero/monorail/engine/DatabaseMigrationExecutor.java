/*
 * Runs as a long-lived Callable that drains StoreMigrator.copiedObjects and records each copied
 * object's new location in the target database over JDBC. It opens one connection with auto-commit
 * off and prepares the content and sys-object statements supplied by the target storage. Each pass
 * removes the oldest queued list under the queue's lock, batches both updates per entry, executes
 * both batches and commits, rolling back if that fails. An empty queue makes it sleep ten seconds,
 * and it stops once completeFlag is set and the queue is empty. Any other exception exits the JVM
 * with status 1.
 */
package com.weldero.monorail.engine;

import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DatabaseMigrationExecutor implements Callable<String> {

	private static final Logger lgr = Logger.getLogger(DatabaseMigrationExecutor.class);
	private IStorage targetStorage;
	private InputParameters params;
	/**
	 * Owned by this task: opened in call and closed in finally.
	 */
	private Connection _conn;
	

	public DatabaseMigrationExecutor(IStorage targetStorage, InputParameters params) {
		this.targetStorage = targetStorage;
		this.params = params;
	}
	
	@Override
	public String call() {
		PreparedStatement stmtSysObject = null;
		PreparedStatement stmtContent = null;
		
		try {
			
			// Loads the configured driver class so DriverManager can find it.
			Class.forName(params.getTargetJdbcDriver());
			_conn = DriverManager.getConnection(params.getTargetJdbcConnection(), params.getTargetJdbcUsername(), params.decryptPassword(params.getTargetJdbcPassword()));
			_conn.setAutoCommit(false);
			
			lgr.info("Database update thread started");
			
			stmtSysObject = _conn.prepareStatement(targetStorage.getSysObjectStmt());
			
			stmtContent = _conn.prepareStatement(targetStorage.getContentStmt());
			
			String storageName = params.getTargetStore();
			
			// Counts the lists taken from the queue and is used only in timing logs.
			int batch = 0;
			
			int count = 0;
	
			while(true) {
				
				// Both conditions are needed. Lists queued before completeFlag was set must still
				// be written before the loop exits.
				if(StoreMigrator.completeFlag && StoreMigrator.copiedObjects.size()==0) {
					break;
				}
				
				// The size is read without the lock. The removal below takes the same lock the
				// copiers use when adding.
				if(StoreMigrator.copiedObjects.size()>0) {
					long startTime = System.currentTimeMillis();
					
					List<CopiedValues> updateArray = null;
					int entries = 0;
					
					synchronized(StoreMigrator.copiedObjects) {
						// Taking index 0 processes lists in the order they were queued.
						updateArray = StoreMigrator.copiedObjects.get(0);
						StoreMigrator.copiedObjects.remove(0);
						batch++;
					} 
					
					for(CopiedValues copiedObj : updateArray) {
						try {
	
							// Content parameters are bound as storage ID, new ID, then content
							// object ID. Sys-object parameters are target store name, then sys
							// object ID.
							stmtContent.setString(1, targetStorage.getStorageID());
							// NAS IDs are bound as int, so a non-numeric ID throws and is caught
							// below before either update for that entry is batched.
							if(targetStorage.getStorageType().equalsIgnoreCase("NAS")) {
								stmtContent.setInt(2,Integer.parseInt(copiedObj.getNewID()));
							}
							else {
								stmtContent.setString(2, copiedObj.getNewID());
							}
							stmtContent.setString(3, copiedObj.getObjId());
							
							stmtSysObject.setString(1,storageName);
							stmtSysObject.setString(2, copiedObj.getSysObjId());
							stmtContent.addBatch();
							stmtSysObject.addBatch();
							entries++;
							
						}catch (Exception exe) {
							// An entry that throws before addBatch adds nothing to either batch,
							// and its partial bindings are cleared here.
							stmtContent.clearParameters();
							stmtSysObject.clearParameters();
							lgr.error("Not able to change value in database r_object_id: "+copiedObj.getObjId()+ " new id assigned: "+copiedObj.getNewID(),exe);
							lgr.error(exe);
						}
					}
					
					try {
						lgr.info("committing changes to db");
						// Both batches run in one transaction, so commit applies both and rollback
						// undoes both.
						stmtSysObject.executeBatch();
						stmtContent.executeBatch();
						_conn.commit();
						// Counts only the entries batched without error.
						count += entries;
						lgr.info("DB commit successful");
						long endTime = System.currentTimeMillis();
						lgr.info("Time taken to commit batch: "+batch+" = "+(endTime - startTime) + "ms");
						
					}catch(Exception exe) {
						lgr.error("DB Commit failed. "+exe.getMessage(), exe);
						try {
							//Try to rollback if possible
			                if(_conn!=null)
			                    _conn.rollback();
			                
			            }catch(Exception e) {
			            	lgr.error(e.getMessage());
			            }
					}
					
					// Batches are cleared whether or not the commit succeeded. The removed list is
					// not put back on the queue.
					stmtSysObject.clearBatch();
					stmtContent.clearBatch();
					
				}
				lgr.info("Total files updated in db: "+count);
				
				// Sleeps only while producers are still running and nothing is queued. Once
				// completeFlag is set, the loop goes straight back to the exit check.
				if(!StoreMigrator.completeFlag && StoreMigrator.copiedObjects.size()==0){
					lgr.info("Putting db thread on sleep before checking for new data to commit");
			        Thread.sleep(10000);
				}
			}
		} catch (Exception e) {
			lgr.error("Database connection creation failed",e);
			e.printStackTrace();
			// Reached for connection, statement preparation or sleep failures. It ends the whole
			// process, not just this task.
			System.exit(1);
		}finally {
			if (_conn != null) {
				try {
					stmtContent.close();
					stmtSysObject.close();
					_conn.close();
				} catch (SQLException e) {
					lgr.error("Not able to close connection",e);
					e.printStackTrace();
				}
	        }
		}
		
		return null;
	}
}
