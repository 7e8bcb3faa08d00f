/*
 * Generates one defaults properties file per repository object type, writing one line per
 * attribute that the type itself adds, with a placeholder value chosen by data type. Settings come
 * from command-line flags or a Properties object, and a file named by the options.default system
 * property is read first. run() resolves the connection, validates credentials and opens a
 * session. It then calls prepareTypes to fill the type list and extractType for each entry. The
 * mode and modeParam fields, set while parsing, steer both prepareTypes and extractType, and a
 * later mode option overwrites an earlier one.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.IDfAttr;
import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultFileCreator extends InputParameters {

	public final Logger LOGGER = LogManager.getLogger(this.getClass()); 
	public static final int MODE_ALL = 0;
	public static final int MODE_LIST = 1;
	public static final int MODE_XLIST = 2;
	public static final int MODE_EXPR = 3;
	public static final int MODE_XEXPR = 4;
	public static final int MODE_FILELIST = 5;
	public static final int MODE_XFILELIST = 6;

	/**
	 * Stays -1 when no mode option is given; prepareTypes then queries every type and adds each
	 * row, so the result matches MODE_ALL.
	 */
	int mode = -1;
	String domain = null;
	String modeParam = null;
	String strExpression = null;
	String strDefaultPath= null;

	/**
	 * types holds the names that run() extracts; xtypes is filled only in the two list- and
	 * file-based exclusion modes and is matched against query rows.
	 */
	ArrayList<String> types;
	ArrayList<String> xtypes;

	/**
	 * Set by run() from the server version before any extraction; extractType reads it to choose
	 * which attributes a root type leaves out.
	 */
	boolean pre53= false;
	
	public DefaultFileCreator() {
	}
	
	public DefaultFileCreator(String[] args) {
		parseParameters(args);
	}

	public DefaultFileCreator(Properties args) {
		parseParameters(args);
	}

	public static void main(String[] args) throws Exception {
		DefaultFileCreator extractor = new DefaultFileCreator(args);
		extractor.run();
	}

	public void parseParameters(String[] args){
		// Defaults file values are applied before the loop below, so flags given on the command
		// line override them.
		String propsFile = System.getProperty("options.default");
		if (propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}
		try {
			parseParametersMongo(args);
			parseParametersRepo(args);
			parseParametersConnections(args);
			// Each value-taking flag advances ix to consume its argument; a flag given last
			// without a value throws ArrayIndexOutOfBoundsException, which the catch turns into a
			// usage message and exit code 1.
			for(int ix=0;ix<args.length;ix++){
				if(args[ix].equals("-a") || args[ix].equals("--all")){
					setMode(MODE_ALL);
				} else if(args[ix].equals("-l") || args[ix].equals("--list")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_LIST);
				} else if(args[ix].equals("-xl") || args[ix].equals("--exclude-list")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_XLIST);
				} else if(args[ix].equals("-xe") || args[ix].equals("--exclude-expression")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_XEXPR);
				} else if(args[ix].equals("-f") || args[ix].equals("--file")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_FILELIST);
				} else if(args[ix].equals("-xf") || args[ix].equals("--exclude-file")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_XFILELIST);
				} else if(args[ix].equals("-dp") || args[ix].equals("--defaults-path")){
					ix++;
					setDefaultPath(args[ix]);
				}
				else if(args[ix].equals("-e") || args[ix].equals("--expression")){
					ix++;
					setModeParam(args[ix]);
					setMode(MODE_EXPR);
				}  else if(args[ix].equals("-h") || args[ix].equals("--help")){
					printUsage();
					System.exit(0);
				}
			}
		} 
		catch (Exception exe) {
			System.err.println("ERROR: Invalid parameters " + exe.getMessage());
			printUsage();
			System.exit(1);
		}
	}

	/**
	 * Keys mirror the long flag names, checked in fixed order, so when several mode keys are
	 * present the one checked latest wins; "expression" beats all the others.
	 */
	public void parseParameters(Properties props){
		
		parseParameterRepo(props);
		parseParametersMongo(props);
		parseParametersConnections(props);
		
		if(props.containsKey("all")){
			setMode(MODE_ALL);
		}
		
		if(props.containsKey("list")){
			setModeParam(props.getProperty("list"));
			setMode(MODE_LIST);
		}
		
		if(props.containsKey("exclude-list")){
			setModeParam(props.getProperty("exclude-list"));
			setMode(MODE_XLIST);
		}

		if(props.containsKey("exclude-expression")){
			setModeParam(props.getProperty("exclude-expression"));
			setMode(MODE_XEXPR);
		}

		if(props.containsKey("file")){
			setModeParam(props.getProperty("file"));
			setMode(MODE_FILELIST);
		}

		if(props.containsKey("exclude-file")){
			setModeParam(props.getProperty("exclude-file"));
			setMode(MODE_XFILELIST);
		}

		if(props.containsKey("defaults-path")){
			setDefaultPath(props.getProperty("defaults-path"));
		}
		
		if(props.containsKey("expression")){
			setModeParam(props.getProperty("expression"));
			setMode(MODE_EXPR);
		}
		
		if(props.containsKey("help")){
			printUsage();
			System.exit(0);
		}
	
	}
	
	public void printUsage(){
		System.err.println("DefaultFileCreator Parameters:");
		System.err.println("-ru  (--repository-user)                            [MANDATORY] : Repository Username");
		System.err.println("-rn  (--repository-name)                            [MANDATORY] : Repository Name");
		System.err.println("-rp  (--repository-password)                        [MANDATORY] : Repository Password");
		System.err.println("-d  (--domain)                                      [OPTIONAL]  : Domain name for repository connection");
		System.err.println("-mh  (--mongo-host) <hostname>                \t    [OPTIONAL]  : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>                   [OPTIONAL]  : Mongo DB Port number");
		System.err.println("-mu  (--mongo-user) <username>                      [OPTIONAL]  : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>                  [OPTIONAL]  : Mongo DB Password");
		System.err.println("-mcn (--mongo-connection-name)             \t        [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-a  (--all)                                         [OPTIONAL]  : Extract all type");
		System.err.println("-l  (--list)<type1,type2>                           [OPTIONAL]  : Extract these type only");
		System.err.println("-xl (--exclude-list)<type1,type2>                   [OPTIONAL]  : Extract all types except these");
		System.err.println("-e  (--expression)                                  [OPTIONAL]  : Extract types matching a pattern at the end. e.g. dm_xml is same as dm_acl*");
		System.err.println("-xe (--exclude-expression)                          [OPTIONAL]  : Extract types that do not match a pattern at the end. e.g. dm_xml is same as dm_acl*");
		System.err.println("-f  (--file)<filename>                              [OPTIONAL]  : Extract types listed in a file");
		System.err.println("-xf (--exclude-file)<filename>                      [OPTIONAL]  : Exclude types listed in a file");
		System.err.println("-dp (--defaults-path)                               [OPTIONAL]  : Default path where default files will be generated");
		System.err.println("-h  (--help)                                        [OPTIONAL]  : Show this text");
	}
	
	/**
	 * Runs every check before returning so all missing credentials are reported in one pass.
	 */
	@Override
	public boolean validate(){
		boolean ret = true;
		
		if (getRepositoryName() == null) {
			System.err.println("Repository Name must be provided!");
			ret = false;
		}

		if (getRepositoryPassword() == null) {
			System.err.println("Password must be provided!");
			ret = false;
		}

		if (getRepositoryUsername() == null) {
			System.err.println("Username must be provided!");
			ret = false;
		}
		
		return ret;
	}

	public void run() throws Exception
	{
		// The Mongo client serves only to resolve a named connection's credentials, so this must
		// happen before validate(); the client is closed right after.
		MongoClient cm = getMongoClient();
		if (getRepositoryConnectionName() != null) {
			initTargetConnection(cm);
		}
		if (cm != null) cm.close();
		
		if(!validate()){
			printUsage();
			return;
		}
		
		if(getDefaultPath()!=null) {
			File dir = new File(getDefaultPath());
			if (!dir.exists()) {
				LOGGER.info("Creating Defaults Files Path" , null , null);
				dir.mkdirs();
			}
		}

		IDfSession sess = getDctmSession();
		try {
		String serverVersion = sess.getServerConfig().getString("r_server_version");
		// Takes the first three characters as a float, e.g. "5.2.0..." gives 5.2, which sets
		// pre53, and "6.5 SP1" gives 6.5, which clears it.
		float versionNumber = Float.parseFloat(serverVersion.substring(0,3));
		LOGGER.info("Server r_server_version:" + serverVersion + " Version number:" + versionNumber, null , null);
		if(versionNumber<=5.3){
			pre53 = true;
		}else{
			pre53 = false;
		}
		
		// Fills types before the loop below; the returned DQL is null in list and file modes, so
		// the later log line is skipped for them.
		String strQuery = prepareTypes(sess);
		LOGGER.info("TYPES FOUND: " + types.size(), null,null);
	
		for(String thisType: types) {
			extractType(sess, thisType);
		}

		if(strQuery!=null){
			LOGGER.info("DQL : "+ strQuery, null, null);
		}
		LOGGER.info("TYPES FOUND: " + types.size(), null,null);
		} finally {
			// Disconnects even when extraction throws, so the session is not leaked.
			sess.disconnect();
		}
	}
	
	/**
	 * List and file modes take names as given without checking them against the repository; file
	 * modes read one name per line verbatim, blank lines included.
	 */
	public String prepareTypes(IDfSession sess) throws Exception
	{
		String strQuery = null;
		switch(mode){
		case MODE_LIST:
			types = new ArrayList<String>(Arrays.asList(modeParam.split(",")));
			break;
		case MODE_XLIST:
			types = new ArrayList<String>();
			xtypes = new ArrayList<String>(Arrays.asList(modeParam.split(",")));			
			break;
		case MODE_FILELIST:
			types = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new FileReader(modeParam));
			String line = reader.readLine();
			while(line!=null){
				types.add(line);
				line = reader.readLine();
			}
			reader.close();
			break;
		case MODE_XFILELIST:
			types = new ArrayList<String>();
			xtypes = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(modeParam));
			line = reader.readLine();
			while(line!=null){
				xtypes.add(line);
				line = reader.readLine();
			}
			reader.close();
			break;
		default:
			types = new ArrayList<String>();
			break;
		}
			
		// Every other mode, including the unset -1, reads names from dm_type and filters them in
		// the row loop below.
		if((getMode() != MODE_LIST) && (getMode() != MODE_FILELIST)) {	
			IDfQuery allTypesQry = new DfQuery();
			allTypesQry.setDQL("SELECT name FROM dm_type");

			if(mode == MODE_EXPR){
				// Builds a prefix match and doubles single quotes so the value stays one literal,
				// e.g. dm_a gives WHERE name LIKE 'dm_a%'.
				allTypesQry.setDQL("SELECT name FROM dm_type WHERE name LIKE '"+modeParam.replace("'", "''")+"%'");
			}else if(mode == MODE_XEXPR){
				allTypesQry.setDQL("SELECT name FROM dm_type WHERE name NOT LIKE '"+modeParam.replace("'", "''")+"%'");
			}else{
				allTypesQry.setDQL("SELECT name FROM dm_type");
			}
				
			strQuery = allTypesQry.getDQL();
			LOGGER.info("DQL : "+ strQuery, null, null);
			IDfCollection coll = allTypesQry.execute(sess, IDfQuery.DF_READ_QUERY);
			while(coll.next())
			{
				String thisTypeName = coll.getString("name");
				// Only the two exclusion-list modes filter here, by exact case-sensitive name; the
				// expression modes were already filtered by the WHERE clause.
				switch(mode){
				case MODE_ALL:
					types.add(thisTypeName);
					break;
				case MODE_XLIST:
					if (xtypes.indexOf(thisTypeName) == -1) {
						types.add(thisTypeName);
					} else {
						LOGGER.info("EXCLUDED: " + thisTypeName, null,null);
					}
					break;
				case MODE_XFILELIST:
					if (xtypes.indexOf(thisTypeName) == -1) {
						types.add(thisTypeName);
					} else {
						LOGGER.info("EXCLUDED: " + thisTypeName, null,null);
					}
					break;
				case MODE_EXPR:
					types.add(thisTypeName);
					break;
				case MODE_XEXPR:
					types.add(thisTypeName);
					break;
				default:
					types.add(thisTypeName);
					break;
				}
			}
			coll.close();
		}
		
		return strQuery;
	}
 	
	/**
	 * Writes one type's file at getOutputPath, with attributes ordered as the type reports them,
	 * and it may call itself first to write a missing supertype.
	 */
	public void extractType(IDfSession sess, String typeName) throws Exception 
	{
		LOGGER.info("Processing: "+typeName, null,null);
		PrintWriter writer = null;
		try {
			IDfType typ = sess.getType(typeName);
			String fileName = getOutputPath(typeName);
			writer = new PrintWriter(fileName, "UTF-8");
			int startIndex=0;
			int endIndex=typ.getTypeAttrCount();
			String superTypeName = "";
			String[] ignoreList;
			// A root type lists all attributes from index 0 minus its ignore list; servers flagged
			// pre53 drop two more attributes than later ones.
			if (typ.getSuperType()==null) {
				startIndex=0;
				superTypeName="NULL";
				if(pre53){
					ignoreList = new String[] {"i_is_replica", "r_object_id", "i_vstamp"};
				}else{
					ignoreList = new String[] {"r_object_id"};
				}
			}else{
				superTypeName = typ.getSuperType().getName();
				// In inclusion modes a supertype outside types is written first so the #include
				// below has a file to point at; in exclusion modes the supertype was deliberately
				// left out, so the process exits instead.
				if( (!types.contains(superTypeName)) && ((mode==MODE_LIST) ||(mode==MODE_FILELIST)  || mode==MODE_EXPR) && (mode != MODE_ALL) ){
					extractType(sess, superTypeName);
				}else if((!types.contains(superTypeName)) && ((mode==MODE_XLIST) ||(mode==MODE_XFILELIST) || mode==MODE_XEXPR)){
					LOGGER.error("SuperType of " + typeName+ " must be extracted.", null, null);
					System.exit(1);
				}
				// Inherited attributes come first in the attribute list, so starting at the
				// supertype's count writes only this type's own ones, e.g. supertype 10, type 14
				// gives indexes 10 to 13.
				startIndex = typ.getSuperType().getTypeAttrCount();
				superTypeName = "\"" + typ.getSuperType().getName()+"\"";
				ignoreList = new String[] {};
				if(strDefaultPath==null) {
					// Without a defaults path the include uses the working directory as an
					// absolute prefix, matching where getOutputPath writes relative files.
					writer.println("#include " + System.getProperty("user.dir")+"/defaults_" + typ.getSuperType().getName() + ".properties");
				} else {
					writer.println("#include " + strDefaultPath + "defaults_" + typ.getSuperType().getName() + ".properties");
				}
				writer.println("");
			}
			if(startIndex<endIndex) {
				for(int i=startIndex;i<endIndex;i++){
					IDfAttr attr = typ.getTypeAttr(i);
					String name = attr.getName();
					if(isInIgnoreList(ignoreList,name)){
						//IGNORE
					}else{
						switch(attr.getDataType()){
							case IDfAttr.DM_STRING:
								// In properties syntax a backslash-escaped space keeps a single
								// space as the value instead of an empty one.
								writer.println(name+"=\\ ");
								break;
							case IDfAttr.DM_BOOLEAN:
								writer.println(name+"=0");
								break;
							case IDfAttr.DM_INTEGER:
								writer.println(name+"=0");
								break;
							case IDfAttr.DM_ID:
								// Data types not listed in this switch produce no line at all.
								writer.println(name+"=0000000000000000");
								break;
							case IDfAttr.DM_TIME:
								writer.println(name+"=0001/01/01 00:00:00");
								break;
							case IDfAttr.DM_DOUBLE:
								writer.println(name+"=0.0");
								break;
						}
					}
				}
			}
			writer.close();
		}catch(Exception ex){
			LOGGER.error(ex.toString(), null,null);
		}finally{
			if(writer!=null){
				writer.close();
			}
		}
	}
	
	/**
	 * Example: defaults path "/tmp/out/" and type dm_document give
	 * "/tmp/out/defaults_dm_document.properties"; with no path the file lands in the working
	 * directory.
	 */
	private String getOutputPath(String typeName) {
		if (getDefaultPath() == null) {
			return "defaults_"+typeName+".properties";
		} else {
			return getDefaultPath() + "defaults_"+typeName+".properties";
		}
	}

	/**
	 * Matches exact, case-sensitive names; an empty ignore list never matches.
	 */
	private boolean isInIgnoreList(String[] ignoreList, String name) {
		for(int ix=0;ix<ignoreList.length;ix++){
			if(name.equals(ignoreList[ix])){
				return true;
			}
		}
		return false;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * True for the three modes in which types are picked by leaving names out rather than naming
	 * them.
	 */
	public boolean isExclusionMode(){
		return mode == MODE_XLIST || mode == MODE_XEXPR || mode == MODE_XFILELIST;
	}

	public String getModeParam() {
		return modeParam;
	}

	public void setModeParam(String modeParam) {
		this.modeParam = modeParam;
	}
	
	/**
	 * Decrypts through EncryptionUtils when the inherited parameter handling asks for a plain
	 * password.
	 */
	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}

	public String getDefaultPath() {
		return strDefaultPath;
	}

	/**
	 * Adds a trailing "/" unless the value already ends in "/" or "\", e.g. "out" becomes "out/",
	 * so file names can be appended directly.
	 */
	public void setDefaultPath(String strDefaultPath) {
		if(!strDefaultPath.endsWith("/") && !strDefaultPath.endsWith("\\")) {
			this.strDefaultPath = strDefaultPath + "/";
		} else {
			this.strDefaultPath = strDefaultPath;
		}
	}
}
