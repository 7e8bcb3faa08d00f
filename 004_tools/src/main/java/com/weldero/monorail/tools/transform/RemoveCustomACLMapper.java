package com.weldero.monorail.tools.transform;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This ValueMapper is used to detect custom ACLs and replace them with the
 * ACL of the containing parent folder, read either from a relational database
 * (if connection info is configured) or from the folder data in MongoDB.
 */
public class RemoveCustomACLMapper extends AbstractPropertyValueMapper {
	
	public final Logger LOGGER = LogManager.getLogger(this.getClass());
	Connection _conn;
	PreparedStatement _stmt;
	String sql = null;
	String _defaultACL = null;

	@Override
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {

		String connectionName = props.getProperty(propertyPrefix + ".connectionInfo");
		
		// Without connection info, _stmt stays null and mapValue reads the parent folder's ACL
		// from the dm_folder_sp collection in MongoDB instead. No default ACL is read in that
		// case.
		if (connectionName == null) {
			return;
		}
		
		String jdbcDriver = props.getProperty("db." + connectionName + ".driver");
		String jdbcConnection = props.getProperty("db." + connectionName + ".connection");
		String jdbcUsername = props.getProperty("db." + connectionName + ".username");
		String jdbcPassword = props.getProperty("db." + connectionName + ".password");
		
		String sql = null;
		try {
			Class.forName(jdbcDriver);
			_conn = DriverManager.getConnection(
				jdbcConnection, 
				jdbcUsername, 
				EncryptionUtils.decryptPassword(jdbcPassword));
			_conn.setAutoCommit(false);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Connection Info incomplete or incorrect!");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			throw new ValueMapperException("JDBC Driver not found: " + jdbcDriver + "!");
		}
		
		try {
			// Its one placeholder is bound to the parent folder id in mapValue.
			sql = "SELECT acl_name, acl_domain FROM dm_folder_sp WHERE r_object_id = ?";
			_stmt = _conn.prepareStatement(sql);
			
			_defaultACL = props.getProperty(propertyPrefix + ".defaultACL");
			
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new ValueMapperException("DB Statement Info incomplete or incorrect: " + sql);
		}
		
	}

	@Override
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {

		String currValue = (String) dbo.get(propName);
		
		// Only values starting with dm_45 are replaced; anything else is returned as is.
		if (currValue == null || currValue.startsWith("dm_45") == false) {
			//not a custom ACL, we can just return the value
			return currValue;
		}
		
		//we assume that all items in an application have one containing parent folder
		//it can be an application folder or can be a subfolder
		//thus we only read the containing folder and copy its acl info
		//if we don't find a valid parent folder id for the object, we log an error
		//and keep the current value
		
		BasicDBObject query = new BasicDBObject("r_object_id", (String) dbo.get("r_object_id")).append("i_position", "-1");
		// The repeating-attribute collection is named after the object type with an _rp suffix.
		// i_position is matched as the string "-1", and only the first hit is used.
		DBCursor curs = db.getCollection((String)dbo.get("r_object_type") + "_rp").find(query);
		
		if (curs.hasNext()) {
			String parentID = (String) curs.next().get("i_folder_id");
			curs.close();
			
			if (_stmt != null) {
				
				try {
					//get the ACL info from relational DB
					_stmt.setString(1, parentID);
					ResultSet rslts = _stmt.executeQuery();
					if (rslts.next()) {
						String aclName = rslts.getString("acl_name");
						String aclDomain = rslts.getString("acl_domain");
						LOGGER.info("[DB] ACL for object '" + dbo.get("r_object_id") + "' mapped to parent folder ACL (" + aclName + ", " + aclDomain + ")", (Throwable)null, (String)null );
						// Besides returning the ACL name, the parent's acl_domain is written into
						// the object.
						dbo.put("acl_domain", aclDomain);
						currValue = aclName;
					}
					else {
						LOGGER.error("[DB] ACL info not found for '" + dbo.get("r_object_id") + "' in folder '" + parentID + "' _id=" + dbo.get("_id"), (Throwable)null, (String)null );
						// Only this database path falls back to the default ACL; without one the
						// current value is kept and acl_domain is left untouched.
						if (_defaultACL != null) {
							currValue = _defaultACL;
						}
					}
					rslts.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					throw new ValueMapperException("DB error reading acl info for '" + parentID + "'");
				}
			}
			else {
				//get the ACL info from parent folder
				BasicDBObject fldrQuery = new BasicDBObject("r_object_id", parentID);
				DBCursor fldrCurs = db.getCollection("dm_folder_sp").find(fldrQuery);
				if (fldrCurs.hasNext()) {
					DBObject parentDbo = fldrCurs.next();
					String aclDomain = (String) parentDbo.get("acl_domain");
					String aclName = (String) parentDbo.get("acl_name");
					dbo.put("acl_domain", aclDomain);
					LOGGER.info("[Mongo] ACL for object '" + parentDbo.get("r_object_id") + "' mapped to parent folder ACL (" + aclName + ", " + aclDomain + ")", (Throwable)null, (String)null );
					currValue = aclName;
				}
				else {
					// There is no default here, so the current value is kept.
					LOGGER.error("[Mongo] ACL info not found for '" + dbo.get("r_object_id") + "' in folder '" + parentID + "' _id=" + dbo.get("_id"), (Throwable)null, (String)null );
				}
				fldrCurs.close();
			}
		} else {
			LOGGER.error("Parent Folder not found for object '" + (String) dbo.get("r_object_id") + "'", (Throwable)null, (String)null );
			curs.close();
		}
		return currValue;
	}
}
