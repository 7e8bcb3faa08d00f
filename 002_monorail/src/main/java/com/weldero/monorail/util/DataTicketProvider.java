package com.weldero.monorail.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * provide a DctmID ticket for a contiguous, set of data tickets
 * (i.e. documentum object numbers)
 * 
 * Blocks of tickets are reserved through the filestore's row
 * in the dmi_sequence_s table
 */
public class DataTicketProvider implements IIDProvider {
	
	private static final Logger lgr = Logger.getLogger(DataTicketProvider.class);	
	Connection _conn;
	int _blockSize  = -1;
	/**
	 * Last number handed out; the next ID is _current+1.
	 */
	long _current = 0;
	/**
	 * Tickets left in the current block.
	 */
	int _freeCount = 0;
	String _storageId;
	boolean _bAutoReplenish = false;
	
	/**
	 * Try to provide  blocks of idCount data tickets to the collector
	 * storageID = Documetum filestore ID; its first two characters are
	 * replaced by "20" to get the ID of its sequence row
	 * 
	 * @param conn
	 * @param storageId
	 * @param idCount
	 * @throws Exception
	 */
	public DataTicketProvider (Connection conn, String storageId, int idCount, boolean bAutoReplenish) throws Exception
	{
		
		_blockSize = idCount;
		_conn = conn;
		_storageId = storageId;
		_bAutoReplenish = bAutoReplenish;

		// With auto-replenish, a failed first reservation surfaces here as an exception, not later
		// as a null from getID.
		if (bAutoReplenish)
		{
			boolean repSuccess =  replenish (_blockSize);
			if (!repSuccess) {
				throw new Exception ("Replenish failed: Is the filestore initialized properly?");
			}
		}
	}

	@Override
	public String getID() 
	{
		// Returns null when the block is used up. This happens only without auto-replenish or
		// after a failed replenish.
		if (_freeCount == 0)
		{
			return null;
		}
		else
		{
			_current++;
			_freeCount--;
		}
		// Refills as soon as the last ticket is handed out. The result is ignored, so a failed
		// refill leaves _freeCount at 0 and the next call returns null.
		String id = ""+_current;
		if (_freeCount == 0 && _bAutoReplenish)
		{
			replenish (_blockSize);
		}
		return id;
	}
	
	@Override
	public int getIDCount() {
		return _freeCount;
	}

	@Override
	/**
	 * replenish the ID ticket block of the filestore by reserving the next
	 * _blockSize numbers in its dmi_sequence_s row;
	 * the row is created if it does not exist yet
	 */
	public boolean replenish(int idCount) {
		
		boolean ret = false;
		
		PreparedStatement stmt = null;
		PreparedStatement updStmt = null;
		ResultSet rs = null;
		
		try {

			stmt = _conn.prepareStatement (
					  "SELECT i_last_no as i_last_no, "
				    + "i_vstamp as i_vstamp "
				    + "FROM dmi_sequence_s "
				    + " WHERE "
				    + "r_object_id = ?");
			
			// "20" followed by the storage ID from its third character on. A storage ID shorter
			// than two characters makes substring throw, and replenish then returns false.
			String counterID = "20"+_storageId.substring(2);
			
				stmt.setString(1, counterID);
				rs = stmt.executeQuery ();
			
				if (rs.next())
				{
					// The block continues from the row, not from _current. If i_last_no is 1000
					// and the block size is 50, the row becomes 1050 and the IDs handed out are
					// 1001 to 1050.
					_current = rs.getLong("i_last_no");
					long vstamp = rs.getLong("i_vstamp");
					
		
					updStmt = _conn.prepareStatement ("UPDATE dmi_sequence_s "
							+ "SET i_vstamp = ?, "
									+ "i_last_no = ? "
											+ "WHERE "
											+ "r_object_id = ? AND i_vstamp = ?"
										);
					updStmt.setLong(1, vstamp + 1);
					updStmt.setLong(2, _current+_blockSize);
					updStmt.setString(3, counterID);
					updStmt.setLong(4, vstamp);
					int r = updStmt.executeUpdate ();
						// A row count other than 1 means the row changed since it was read. The
						// reservation is rolled back and replenish returns false.
						if (r!=1)
						{
							lgr.fatal ("Error updating dmi_sequence_s table, "
									+ "update row count="+r);
							throw new SQLException ("dmi_sequence_s row changed since it was read");
						}
						
						_freeCount = _blockSize;
						ret = true;
						
				} 
				else
				{
					// With a block size of 100, the row gets i_last_no -2147483514 and the IDs
					// handed out are -2147483613 to -2147483514.
					_current = -2147483614;  // starting point for Documentum
					String sequenceID = "20"+_storageId.substring(2);
					updStmt = _conn.prepareStatement ("INSERT into dmi_sequence_s "
							+ "(r_object_id,i_last_no,i_low_water_mark,"
							+ "i_high_water_mark,i_in_use,i_low_mask,"
							+ "i_high_mask,i_current_mask,i_vstamp) values "
							+ "(?,?,-2147483646,"
							+ "2147483647,1,0,"
							+ "0,0,3)");
					updStmt.setString(1, sequenceID);
					updStmt.setLong(2, _current+_blockSize);
					int idxInsertCount = updStmt.executeUpdate ();

						if (idxInsertCount == 1) {
							lgr.info( "Inserting data ticket counter for "+_storageId + " " 
									+ "max="+(_current+_blockSize)+", " 
									+ "idxInsertCount="+idxInsertCount);
						} 
						else {
							lgr.info ("*** ERROR ** " + "Updating/Inserting " 
									+ "data ticket counter for "+_storageId+") "
									+ "max="+(_current+_blockSize)+", " 
									+ "idxInsertCount="+idxInsertCount);
						}
						
						_freeCount = _blockSize;
						ret = true;
					
				}

			// The reservation takes effect only on this commit. Any exception before it rolls back
			// and returns false.
			_conn.commit();
			
			return ret;
			
		} catch (Exception exc) {
			
			try {
				if (_conn!=null)
					_conn.rollback();
			} catch (Exception exe) {
				lgr.error(exe.getMessage());
			}
			
			lgr.error(exc.getMessage(),exc);
			exc.printStackTrace();
			return false;
			
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (updStmt != null)
					updStmt.close();
			} catch (SQLException e) {
				lgr.error(e.getMessage(),e);
				e.printStackTrace();
			}
		}
	}	
}
