package com.weldero.monorail.tools;

import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Generates a DQL script that recreates the types of a repository.
 */
public class TypeExtractor extends InputParameters {
	
	/* MODE OF OPERATION */
	/** mode attribute - include all types */
	public static final int		MODE_ALL = 0;
	/** mode attribute - include only those types listed */
	public static final int		MODE_LIST = 1;
	/** mode attribute - only exclude those types listed */
	public static final int		MODE_XLIST = 2;
	/** mode attribute - include all types matching expression */
	public static final int		MODE_EXPR = 3;
	/** mode attribute - exclude all types matching the expression */
	public static final int		MODE_XEXPR = 4;
	/** mode attribute - include only those types listed in the file */
	public static final int		MODE_FILELIST = 5;
	/** mode attribute - exclude those types listed in the file */
	public static final int		MODE_XFILELIST = 6;
	
	
	/** tool version for the tool */
	private static final String		TOOL_VERSION		= "0.9 BETA";

	/**
	 * ALL| LIST| XLIST| EXPR| XEXPR| FILELIST| XFILELIST
	 */
	int mode = -1;
	String modeParam = null;
	boolean appendGO = false;

	ArrayList<String> types;
	ArrayList<String> xtypes;

	
	/**
	 * Default constructor
	 */
	public TypeExtractor() {
		super();
	}

	/**
	 * Java String style parameters
	 * @param args is the parameters to initialize
	 */
	public TypeExtractor(String[] args) {
		super();
		parseParameters(args);
	}
	
	/**
	 * Properties style parameters
	 * @param args properties class parameters
	 */
	public TypeExtractor(Properties args) {
		super();
		parseParameters(args);
	}

	
	
	/**
	 * MAIN
	 * @param args command line parameters
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		TypeExtractor extr = new TypeExtractor(args);
		extr.run();
	}

	
	/**
	 * Parses the parameters passed in the string array as per the Unix
	 * style parameters convention. The parameters are placed in instance
	 * variables for other methods to use
	 * @param args
	 */
	public void parseParameters(String[] args) {
		// Defaults are read from the properties file first, so flags on the command line override
		// them. The last mode flag given wins.
		String propsFile = System.getProperty("options.default");
		if(propsFile != null) {
			Properties props = PropertyUtility.readFromFile(propsFile);
			parseParameters(props);
		}
		parseParametersRepo(args);
		parseParametersMongo(args);
		parseParametersConnections(args);

		// Append tool specific parameters
		try {
			for(int ix=0; ix < args.length; ix++) {
				if(args[ix].equals("-a") ||	args[ix].equals("--all")) {
					setMode(MODE_ALL);
				} else if(args[ix].equals("-l") || args[ix].equals("--list")) {
					// Each value flag consumes the next token. A flag with no value throws, which
					// is caught below; anything parsed before it is kept.
					setModeParam(args[++ix]);
					setMode(MODE_LIST);
				} else if(args[ix].equals("-xl") || args[ix].equals("--exclude-list")) {
					setModeParam(args[++ix]);
					setMode(MODE_XLIST);
				} else if(args[ix].equals("-e") || args[ix].equals("--expression")) {
					setModeParam(args[++ix]);
					setMode(MODE_EXPR);
				} else if(args[ix].equals("-xe") || args[ix].equals("--exclude-expression")) {
					setModeParam(args[++ix]);
					setMode(MODE_XEXPR);
				} else if(args[ix].equals("-f") || args[ix].equals("--file")) {
					setModeParam(args[++ix]);
					setMode(MODE_FILELIST);
				} else if(args[ix].equals("-xf") || args[ix].equals("--exclude-file")) {
					setModeParam(args[++ix]);
					setMode(MODE_XFILELIST);
				} else if (args[ix].equals("-g") || args[ix].equals("--go")) {
					setAppendGO(true);
				} else if(args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		} catch(Exception exe) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
			return;
		}
		
	}

	/**
	 * Parses the parameters passed in the properties. The parameters are
	 * placed in instance variables for other methods to use
	 * @param props
	 */
	public void parseParameters(Properties props) {
		parseParameterRepo(props);
		parseParametersMongo(props);
		parseParametersConnections(props);

		// When several keys are present, the last check wins, so "expression" overrides every
		// other mode key regardless of its position in the file.
		if(props.containsKey("all")) setMode(MODE_ALL);
		if(props.containsKey("list")) {
			setModeParam(props.getProperty("list"));
			setMode(MODE_LIST);
		} 
		if(props.containsKey("exclude-list")) {
			setModeParam(props.getProperty("exclude-list"));
			setMode(MODE_XLIST);
		}
		if(props.containsKey("exclude-expression")) {
			setModeParam(props.getProperty("exclude-expression"));
			setMode(MODE_XEXPR);
		}
		if(props.containsKey("file")) {
			setModeParam(props.getProperty("file"));
			setMode(MODE_FILELIST);
		}
		if(props.containsKey("exclude-file")) {
			setModeParam(props.getProperty("exclude-file"));
			setMode(MODE_XFILELIST);
		}
		if(props.containsKey("expression")) {
			setModeParam(props.getProperty("expression"));
			setMode(MODE_EXPR);
		}
		if(props.containsKey("go")) {
			setAppendGO(true);
		}
		// Help exits the JVM immediately, whatever other keys are set.
		if(props.containsKey("help")) {
			printUsage();
			System.exit(0);
		}
	}
	
	public void printUsage() {
		System.err.println("Type Extractor Parameters:");
		System.err.println("-ru  (--repository-user) <username>             [MANDATORY] : Source repository username");		
		System.err.println("-rn  (--repository-name) <repo-name>            [MANDATORY] : Source repository name");
		System.err.println("-rp  (--reposiotry-password) <password>         [MANDATORY] : Source repository password");
		System.err.println("-rcn (--repository-connection-name)             [OPTIONAL]  : Connection name with all repository credentials");
		System.err.println("-d  (--domain) <domain-name>                    [OPTIONAL]  : Domain Name");
		System.err.println("-mh  (--mongo-host) <hostname>                  [OPTIONAL]  : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>               [OPTIONAL]  : Mongo DB Port number");
		System.err.println("-mu  (--mongo-user) <username>                  [OPTIONAL]  : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>              [OPTIONAL]  : Mongo DB Password");
		System.err.println("-g  (--go)                                      [OPTIONAL]  : Append Go for the update query generated. Used for aspects");
		System.err.println("-a  (--all)                                     [OPTIONAL]  : Extract all type");
		System.err.println("-l  (--list)<type1,type2>                       [OPTIONAL]  : Extract these type only");
		System.err.println("-xl (--exclude-list)<type1,type2>               [OPTIONAL]  : Extract all types except these");
		System.err.println("-e  (--expression) <expn> \t\t                [OPTIONAL]  : Extract types matching a pattern");
		System.err.println("-xe (--exclude-expression) <expn>               [OPTIONAL]  : Extract types that do not match a pattern");
		System.err.println("-f  (--file)<filename>                          [OPTIONAL]  : Extract types listed in a file");
		System.err.println("-xf (--exclude-file)<filename>                  [OPTIONAL]  : Exclude types listed in a file");
		System.err.println("-h  (--help)                                    [OPTIONAL]  : Show this text");
	}
	
	@Override
	public boolean validate() {
		boolean ret = true;
		
		if(getRepositoryName() == null) {
			System.err.println("Repository Name must be provided!");
			ret = false;
		}
		if(getRepositoryPassword() == null) {
			System.err.println("Password must be provided!");
			ret = false;
		}
		if(getRepositoryUsername() == null) {
			System.err.println("Username must be provided!");
			ret = false;
		}
		
		return ret;
	}
	
	public boolean validateUI() {
		boolean ret = true;
		
		if(getMongoHost() == null) {
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}
		// -1 marks a port that was never set.
		if(getMongoPort() == -1) {
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}
		if(getMongoUser() == null) {
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}
		if(getMongoPassword() == null) {
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}

		return ret;
	}

	
	
	/**
	 * Executes the tool...
	 * @throws Exception 
	 */
	public void run() throws Exception {
		MongoClient centralMongo = null;
				
		// A connection name means the credentials are loaded through Mongo before validate()
		// checks them. If the Mongo settings are incomplete, validate() decides on whatever was
		// passed directly.
		if(getRepositoryConnectionName()!=null) { 
			if(validateUI()) {
				centralMongo = getMongoClient();
				initTargetConnection(centralMongo);
			}
		}
		
		if(centralMongo != null) centralMongo.close();
		
		if(!validate()) {
			printUsage();
			return;
		}
		
		// Set the types needed //
		IDfSession sess = getDctmSession();
		try {
		// This must run before the preamble, which lists the prepared types.
		prepareTypes(sess);

		// Print preamble
		System.out.println(getPreamble(sess));

		for(String thisType: types) {
			System.out.println(extractType(sess, thisType));
		}
		} finally {
		// Disconnect session
		sess.disconnect();
		}
	}
	
	
	
	
	
	
	
	
	
	private String getPreamble(IDfSession sess) throws DfException {
		StringBuffer sb = new StringBuffer();

		sb.append("# DQL Type Creation Script, generated: "+new Date());
		sb.append("\n# TypeExtractor Tool Version: "+getVersion());
		sb.append("\n# Repository: "+sess.getDocbaseName());
		sb.append("\n# Type List: ");
		int colC = 0;
		for(String thisType: types) {
			colC++;
			// Pads each name to the width of the literal. A name of 11 characters gets that width
			// minus 11 spaces. A name longer than the literal throws
			// StringIndexOutOfBoundsException.
			sb.append(thisType+"                            ".substring(thisType.length()));
			// Three names per row. The continuation prefix is 13 characters wide, like "# Type
			// List: ", so the columns line up.
			if(colC == 3) {
				colC = 0;
				sb.append("\n#            ");
			}
		}
		return sb.toString();
	}

	public void prepareTypes(IDfSession sess) throws Exception {
		// Add types from LIST
		switch(mode) {
			// Names are split on commas without trimming, so any spaces stay part of a name.
			case MODE_LIST: types = new ArrayList<String>(Arrays.asList(modeParam.split(",")));
							break;
			case MODE_XLIST: types = new ArrayList<String>();
							 xtypes = new ArrayList<String> (Arrays.asList(modeParam.split(",")));
							 break;
			case MODE_FILELIST : {
				types = new ArrayList<String>();
				// Each line is taken verbatim as one type name, including blank lines.
				BufferedReader typeReader = new BufferedReader(new FileReader(modeParam));
				String typeLine = typeReader.readLine();
				while(typeLine != null) {
					types.add(typeLine);
					typeLine = typeReader.readLine();
				}
				typeReader.close();
			}
			break;
			case MODE_XFILELIST : {
				types = new ArrayList<String>();
			 	xtypes = new ArrayList<String>();
			
				BufferedReader xtypeReader = new BufferedReader(new FileReader(modeParam));
				String xtypeLine = xtypeReader.readLine();
				while(xtypeLine != null) {
					xtypes.add(xtypeLine);
					xtypeLine = xtypeReader.readLine();
				}
				xtypeReader.close();
			}
			break;
			
			default: types = new ArrayList<String>();
		}

		if(getMode() != MODE_LIST && getMode() != MODE_FILELIST) {
			// Add from ALL etc. by querying and picking up
			IDfQuery allTypesQry = new DfQuery();
			// Quotes in the pattern are doubled so they stay inside the DQL literal
			String pattern = String.valueOf(modeParam).replace("'", "''");
			if(mode == MODE_EXPR) {
				// Category 1 types are never picked up by this query, so the UPDATE that
				// extractExtract emits for category 1 is reached only when such a type is named
				// through LIST or FILELIST.
				allTypesQry.setDQL("SELECT name FROM dm_type WHERE name LIKE '"+pattern+"' AND type_category <> 1");
			} else if(mode == MODE_XEXPR) {
				allTypesQry.setDQL("SELECT name FROM dm_type WHERE name NOT LIKE '"+pattern+"' AND type_category <> 1");
			} else {
				allTypesQry.setDQL("SELECT name FROM dm_type WHERE type_category <> 1");
			}
			IDfCollection coll = allTypesQry.execute(sess, IDfQuery.DF_READ_QUERY);
			while(coll.next()) {
				String thisTypeName = coll.getString("name");
				// With no mode set (-1), the query still runs but no case matches, so the list
				// stays empty and only the preamble is printed.
				switch(mode) {
					case MODE_EXPR :
					case MODE_XEXPR:
					case MODE_ALL : types.add(thisTypeName);
									break;
					case MODE_XLIST:
					case MODE_XFILELIST: {
						// Exclusion uses exact, case-sensitive string equality.
						if(xtypes.indexOf(thisTypeName) == -1) types.add(thisTypeName);
						break;
					}
				}
			}
			coll.close();
		}
	}	
	
	/**
	 * This method returns DQL that can create the type
	 * along with supertype structure for the repository
	 * @param sess is the IDfSession where this type resides
	 * @param typeName is the name of the type which is to be used
	 * @return is the DQL DDL Script for this type created
	 * @throws Exception is thrown in case of a problem occurred during execution
	 * 
	 * This section goes over the attribute and adds type attributes not already in 
	 * super type. Would have attributes start from supertype count, if there is a supertype
	 */
	public String extractType (IDfSession sess, String typeName) throws Exception {
		IDfType typ = sess.getType(typeName);
		StringBuffer sb = new StringBuffer("CREATE ");
		
		// System types and lightweight check here.
		int cat = typ.getInt("type_category");
		int i;
		// SHAREABLE and LIGHTWEIGHT are emitted only for root types: category 2 gives SHAREABLE, 4
		// gives LIGHTWEIGHT, and other categories add nothing.
		if(cat != 0 && typ.getSuperType()==null) {
			switch(cat) {
				case 2: sb.append("SHAREABLE ");
						break;
				case 4: sb.append("LIGHTWEIGHT ");
						break;
			}
		}

		// Get the start and end of the loop here
		int endIndex = typ.getTypeAttrCount();
		int startIndex;
		String superTypeName;
		String[] ignoreList;
		// A root type starts at index 0 with SUPERTYPE NULL and skips the listed system
		// attributes. A subtype skips only i_partition.
		if(typ.getSuperType() == null) {
			startIndex = 0;
			superTypeName = "NULL";
			ignoreList = new String[] { "i_is_replica", "r_object_id",
										"i_vstamp", "i_partition"};
			// This must be appended before "TYPE" so the keyword lands between the category
			// keywords and the type name.
			if(typeHasPartition(typ)) sb.append("PARTITIONABLE ");
		} else {
			// Inherited attributes occupy the first indices, so a subtype emits only its own
			// attributes. For example, a supertype with 10 attributes and a type with 13 gives
			// indices 10 to 12.
			startIndex = typ.getSuperType().getTypeAttrCount();
			superTypeName = "\""+typ.getSuperType().getName()+"\"";
			ignoreList = new String[] {"i_partition" };
		}

		// Get a list of all attributes
		sb.append("TYPE \""+typ.getName()+"\"");
		boolean bFirst = true;
		if(startIndex < endIndex) {
			for(i=startIndex; i<endIndex; i++) {
				IDfAttr attr = typ.getTypeAttr (i);
				
				// Drop any qualifier before the dot
				String name = attr.getName();
				// An attribute name may carry a prefix up to the first dot; only the part after it
				// is emitted.
				int iPos = name.indexOf(".");
				if(iPos != -1) {
					name = name.substring(iPos+1);
				}

				if(!isInIgnoreList(ignoreList, name)) {
					// The first emitted attribute opens the parenthesis. If every attribute is
					// ignored, no column list is written.
					if(bFirst) {
						sb.append(" (");
						bFirst = false;
					} else {
						sb.append(",");
					}
					switch(attr.getDataType()) {
						case IDfAttr.DM_BOOLEAN: sb.append("\""+name+"\" BOOLEAN"); break; // 0: BOOLEAN
						case IDfAttr.DM_STRING: sb.append("\""+name+"\" STRING("+attr.getLength()+")"); break;  // 2 STRING
						case IDfAttr.DM_INTEGER: sb.append("\""+name+"\" INTEGER"); break;  // 1 INTEGER
						case IDfAttr.DM_ID: sb.append("\""+name+"\" ID"); break; //3 ID
						case IDfAttr.DM_TIME: sb.append("\""+name+"\" DATE"); break;//4 TIME
						case IDfAttr.DM_DOUBLE: sb.append("\""+name+"\" DOUBLE"); break;//5 DOUBLE
					}
					if(attr.isRepeating()) {
						sb.append(" REPEATING");
					}
				}
			}
			if(!bFirst) sb.append(")");
		}

		// Root lightweight types name their shared parent instead of a supertype.
		if(cat == 4 && typ.getSuperType()==null) {
			sb.append(" SHARES \""+typ.getString("shared_parent_name")+"\"");
		} else {
			sb.append(" SUPERTYPE "+superTypeName+"");
		}
		
		// GO puts each statement in its own batch when the script is run.
		if(isAppendGO()) sb.append("\nGO");
		
		// Register an UPDATE STATEMENT TO DO IT HERE. 
		if(cat == 1) {
			sb.append("\nUPDATE dm_type_s SET type_category = 1 WHERE name = '"+typ.getName()+"'");
			if(isAppendGO()) sb.append("\nGO");
		}
		return sb.toString();
	}
	
	/**
	 * This method finds if the type has i_partition
	 * @param typ takes instance of type
	 * @return should a type be partitionable? Return value in boolean
	 * @throws DfException
	 */
	private boolean typeHasPartition(IDfType typ) throws DfException{
		String name;
		for(int i = 0; i < typ.getTypeAttrCount(); i++){
			name = typ.getTypeAttrNameAt(i);
			// With no dot, indexOf gives -1, so +1 yields 0 and the whole name is kept.
			name = name.substring(name.indexOf(".")+1);
			if(name.equals("i_partition")) return true;
		}
		return false;
	}

	/**
	 * This checks if the attribute is present attached to this type in the list
	 * of system attributes
	 * @param ignoreList is the list of system attributes
	 * @param name is the attribute name
	 * @return true is attribute is in the ignore list, false if not
	 */
	private boolean isInIgnoreList (String[] ignoreList, String name) {
		for(int ix=0; ix<ignoreList.length; ix++) {
			if(name.equals(ignoreList[ix])) return true;
		}
		return false;
	}
	
	public int getMode() {
		return mode;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isExclusionMode() {
		return (mode == MODE_XLIST || mode == MODE_XEXPR 
			|| mode == MODE_XFILELIST);
	}


	public String getModeParam() {
		return modeParam;
	}

	public void setModeParam(String modeParam) {
		this.modeParam = modeParam;
	}

	public boolean isAppendGO() {
		return appendGO;
	}

	public void setAppendGO(boolean appendGO) {
		this.appendGO = appendGO;
	}

	public String getVersion() {
		return TOOL_VERSION;
	}
	
	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
	

}
