/*
 * Recomputes each folder's link count from folder-membership rows in dm_sysobject_sp and
 * dm_sysobject_rp, and corrects r_link_cnt where the stored value differs. Settings come from an
 * optional properties file named by the options.default system property, then from command-line
 * flags, through parsers inherited from InputParameters. run may fill the target-database settings
 * from MongoDB by connection name before validating them. Each mismatch either becomes an UPDATE
 * statement in an output script or, with no script set, is held in memory and applied to the
 * target database after the scan.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinkCountUpdateTool extends InputParameters {
	
	public final Logger LOGGER = LogManager.getLogger(getClass());

	/**
	 * Raw condition text placed after WHERE in the folder query; null selects every folder.
	 */
	String _whereClause = null;
	String _outputScript = null;
	static final String ORACLE_FORMAT = "oracle";
	/**
	 * Defaults to 'oracle'; formatSQLQuery compares it ignoring case, and any other value produces
	 * GO-terminated statements.
	 */
	String _outputFormat = ORACLE_FORMAT;
	
	/**
	 * One pending correction, kept from the scan until the update loop that runs after the folder
	 * result set is closed.
	 */
	private class UpdateRequest {
		
		UpdateRequest(String nlc, String fid) {

			setNewLinkCount(nlc);
			setFolderID(fid);
		}
		
		public String getNewLinkCount() {
			return newLinkCount;
		}

		public void setNewLinkCount(String newLinkCount) {
			this.newLinkCount = newLinkCount;
		}

		public String getFolderID() {
			return folderID;
		}

		public void setFolderID(String folderID) {
			this.folderID = folderID;
		}

		private String newLinkCount;
		private String folderID;
	}
	
	public LinkCountUpdateTool() {
		super();
	}
	
	public LinkCountUpdateTool(String[] args) {
		parseParameters(args);
	}
	
	public LinkCountUpdateTool(Properties args) {
		parseParameters(args);
	}
	
	public static void main(String[] args) {
		
		LinkCountUpdateTool tool = new LinkCountUpdateTool(args);
		tool.run();
	}
	
	public void parseParameters(String args[]) {
		
        // With options.default unset, only the command-line flags are used.
        String propsFile = System.getProperty("options.default");
        if(propsFile != null)
        	parseParameters(PropertyUtility.readFromFile(propsFile));
		
		// build the options from the file first and overwrite them with any parameters passed in the command line
		try {
			int ix = 0;
		
	        // The inherited parsers scan the same args for target-database, Mongo and
	        // connection-name flags; the loop below reads only this tool's own flags and skips the
	        // rest.
	        parseParametersTargetDB(args);
	        parseParametersMongo(args);
	        parseParametersConnections(args);

			// ++ix consumes each flag's value; a flag given last without one throws, and the catch
			// exits with status 1.
			for (ix = 0; ix < args.length; ix++) {
				
	         	if (args[ix].equals("-wc") || args[ix].equals("--where-clause")) {
	         		setWhereClause(args[++ix]);
	         	} else if (args[ix].equals("-os") || args[ix].equals("--output-script")) {
	         		setOutputScript(args[++ix]);
	         	} 
	         	else if (args[ix].equals("-of") || args[ix].equals("--output-format")) {
	         		setOutputFormat(args[++ix]);
	         	}
	         	else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
  			return;
		}
	}
	
	/**
	 * Keys are the long flag names without dashes. A missing output-format falls back to 'oracle',
	 * while a missing where-clause or output-script sets that field to null.
	 */
	public void parseParameters(Properties props) {
		
		parseParameterTargetDB(props);
		parseParametersMongo(props);
		parseParametersConnections(props);
		
     	setWhereClause(props.getProperty("where-clause"));
     	setOutputScript(props.getProperty("output-script"));
     	setOutputFormat(props.getProperty("output-format", ORACLE_FORMAT));
     	
     	// Only the presence of the help key matters; its value is ignored.
     	if(props.containsKey("help")) {
     	
     		printUsage();
     		System.exit(0);
     	}
	}
	
	public void printUsage() {
		
		System.err.println("LinkCountUpdate Parameters:");
		System.err.println("-td (--target-driver) <driver class>         [MANDATORY] : Target JDBC driver to use for connection");
		System.err.println("-tc (--target-connection) <connect string>   [MANDATORY] : Target JDBC connection string");
		System.err.println("-tu (--target-user) <username>               [MANDATORY] : Target JDBC username");
		System.err.println("-tp (--target-password) <password>           [MANDATORY] : Target JDBC password");
		System.err.println("-tcn (--target-connection-name)              [OPTIONAL]  : Connection name with all target credential");
		System.err.println("-mh  (--mongo-host) <hostname>               [OPTIONAL] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>            [OPTIONAL] : Mongo DB Port number");
		System.err.println("-mu  (--mongo-user) <username>               [OPTIONAL] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>           [OPTIONAL] : Mongo DB Password");
		System.err.println("-os (--output-script) <script filename>      [OPTIONAL]  : Filename to use for script output");
		System.err.println("-of (--output-format) <script format>        [OPTIONAL]  : Format to use for output format. By default oracle is used.");
		System.err.println("-wc (--where-clause) <where clause>          [OPTIONAL]  : Restrict the folders to be reprocessed");
		System.err.println("-ds  (--db-schema)                           [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-h  (--help)                                 [OPTIONAL]  : Show this text");
	}
	
	@Override
	public boolean validate() {
		
		boolean ret = true;
		
		if(getTargetJdbcDriver() == null) {
			System.err.println("Target JDBC driver name must be provided!");
			ret = false;
		}
		if(getTargetJdbcConnection() == null) {
			System.err.println("Target JDBC connection string must be provided!");
			ret = false;
		}
		if(getTargetJdbcUsername() == null) {
			System.err.println("Target JDBC username must be provided!");
			ret = false;
		}
		if(getTargetJdbcPassword() == null) {
			System.err.println("Target JDBC password must be provided!");
			ret = false;
		}
		
		return ret;
	}
	
	public void run() {
		
		// The Mongo client is used only to resolve named connections, and only when both names are
		// set; it is closed before any target-database work.
		MongoClient centralMongo = getMongoClient();
		if(getMongoConnectionName() != null && getTargetConnectionName() != null) {
		
			initMongoConnection(centralMongo);
			initTargetConnection(centralMongo);
		} 
		if (centralMongo != null) centralMongo.close();
		
		// Validation runs after the Mongo lookup, so settings filled from named connections count
		// as provided.
		if(!validate()) {
			printUsage();
			return;
		}

	    FileWriter scriptWriter = null;
	    Connection conn = null;
	    try {
	    	
            conn = getTargetDBConnection();
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            
            if(hasOutputScript()) {
	            
	        	scriptWriter = new FileWriter(getOutputScript());
	        }
            
            // Counts dm_sysobject_rp rows whose i_folder_id is this folder and whose object has
            // i_has_folder = 1. It is prepared once and rebound for every folder.
            PreparedStatement countLinks = conn.prepareStatement("SELECT COUNT(s.r_object_id) AS lc FROM dm_sysobject_sp s, dm_sysobject_rp r WHERE i_has_folder = 1 AND s.r_object_id = r.r_object_id AND r.i_folder_id = ?");
            
            Statement folders = conn.createStatement();
            
            long allFolders  = 0;
            long updatesFound = 0;
            long dbUpdates = 0;
            long countOK = 0;
            
            List<UpdateRequest> requests = new ArrayList<UpdateRequest>();
            
            String whereClause;
            
            if(getWhereClause() != null) {
            	
        		// The stored clause is inserted exactly as given after WHERE in the dm_folder_sp
        		// query.
        		whereClause = "SELECT r_object_id, r_link_cnt FROM dm_folder_sp WHERE " + _whereClause;
            }
            else {
            	
        		whereClause = "SELECT r_object_id, r_link_cnt FROM dm_folder_sp";
            }
            
            LOGGER.debug("SELECT statement: " + whereClause, null, null);
            
            ResultSet fldrsRS = folders.executeQuery(whereClause);
            
            while(fldrsRS.next()) {
            	
            	++allFolders;


            	String folderID = fldrsRS.getString("r_object_id");
            	String linkCount = fldrsRS.getString("r_link_cnt");
            	
            	countLinks.setString(1, folderID);
            	ResultSet countRS = countLinks.executeQuery();
            	
            	// A COUNT without GROUP BY returns one row, so this branch runs for every folder.
            	if(countRS.next()) {
            		
            		String currentLC = countRS.getString("lc");
            		countRS.close();
            		
            		// The two counts are compared as strings; e.g. stored '3' with five member
            		// rows gives currentLC '5', which counts as a mismatch.
            		if(!currentLC.equals(linkCount)) {
            			
            			++updatesFound;
            			
            			if(hasOutputScript()) {     				
            				
        					LOGGER.debug("Updating: folder=" + folderID + ", r_link_cnt=" + currentLC + " (old link count=" + linkCount + ")", null, null);
        					// Script mode writes the statement with the folder ID quoted inline
        					// and the terminator chosen by formatSQLQuery; nothing is changed in
        					// the database.
        					scriptWriter.write(formatSQLQuery("UPDATE dm_sysobject_s SET r_link_cnt = " + currentLC + " WHERE r_object_id = '" + folderID + "'"));
            			}
            			else {
            				
            				// Database mode defers the update until the scan ends, so requests
            				// stays empty in script mode.
            				requests.add(new UpdateRequest(currentLC, folderID));
            			}
            		}
            		else {
               			countRS.close();
            			++countOK;
            			LOGGER.debug("Link count (" + currentLC + ") correct for folderID=" + folderID, null, null);
            		}
            	}
            }
            
            fldrsRS.close();
            
            countLinks.close();
            folders.close();
            
            if(hasOutputScript()) {
            
            	LOGGER.info("Link Count Check: ALL=" + allFolders + ", Count OK=" + countOK + ", Updates=" + updatesFound, null, null);
                
            	scriptWriter.close();
            } else {
            	
                // Updates run on the same connection after the scan. Each one should touch exactly
                // one row, and dbUpdates sums the affected rows so it can be compared with
                // updatesFound afterwards.
                PreparedStatement updateLinkCount = conn.prepareStatement("UPDATE dm_sysobject_s SET r_link_cnt = ? WHERE r_object_id = ?");
            	for(UpdateRequest req: requests) {
            		
            		updateLinkCount.setString(1, req.getNewLinkCount());
            		updateLinkCount.setString(2, req.getFolderID());
            		
            		int rowCount = updateLinkCount.executeUpdate();
            		
            		dbUpdates += rowCount;
            		
            		if(rowCount != 1)
            			LOGGER.error("Error Updating DB: folder=" + req.getFolderID() + ", r_link_cnt=" + req.getNewLinkCount() + " rowCount=" + rowCount, null, null);
            		else
            			LOGGER.error("Updating DB: folder=" + req.getFolderID() + ", r_link_cnt=" + req.getNewLinkCount(), null, null);
            	}
            	
            	LOGGER.info("Link Count Check: ALL=" + allFolders + ", Count OK=" + countOK + ", Updates sent=" + updatesFound + ", Updates made=" + dbUpdates, null, null);
                
            	if(dbUpdates != updatesFound)
            		LOGGER.error("Some updates did not succeed,  please check log files for details", null, null);
                
            	updateLinkCount.close();
            }
	    } 
	    catch (Exception exc) {
        	exc.printStackTrace();
	    }
	    finally {
	    	// Runs on both success and failure. In script mode the writer was already closed
	    	// above, and FileWriter ignores a repeated close.
	    	try { if(scriptWriter != null) scriptWriter.close(); } catch (Exception exc) { exc.printStackTrace(); }
	    	try { if(conn != null) conn.close(); } catch (Exception exc) { exc.printStackTrace(); }
	    }
	}
	
	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
	
	/**
	 * E.g. 'UPDATE x' becomes 'UPDATE x;\r\n' for the oracle format and 'UPDATE x\r\nGO\r\n' for
	 * any other.
	 */
	private String formatSQLQuery(String qry) {
		
		if(isOutputFormatOracle()) {
		
			return qry + ";\r\n";
		}
		else {
			
			return qry + "\r\nGO\r\n";
		}
	}
	
	@Override
	public String getWhereClause() {
		return _whereClause;
	}	
	public void setWhereClause(String _whereClause) {
		this._whereClause = _whereClause;
	}	
	public String getOutputScript() {
		return _outputScript;
	}
	public void setOutputScript(String _outputScript) {
		this._outputScript = _outputScript;
	}
	public boolean hasOutputScript() {
		// A set script path puts run into script mode; otherwise it updates the database directly.
		return _outputScript != null;
	}
	public void setOutputFormat(String _outputFormat) {
		this._outputFormat = _outputFormat;
	}
	public boolean isOutputFormatOracle() {
		return _outputFormat.equalsIgnoreCase(ORACLE_FORMAT);
	}
	
}
