package com.weldero.monorail.tools.testtools;

import com.weldero.monorail.api.EMAFactory;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads MongoDB connection settings and a config file name, clears the document collections, then
 * generates objects as ObjectGeneratorConfig describes.
 */
public class ObjectGenerator {

    String _mongoHost = null;
    /**
     * -1 means no port was given; validate() tests for this value.
     */
    int _mongoPort = -1;
    String _mongoDB = null;
    String _username = null;
    String _password = null;
    String _configFile = null;
    Properties _config = null;
    String _settingsFile = null;

    /**
     * Default constructor
     */
    public ObjectGenerator() {
    }

    /**
     * Constructor that accepts program startup parameters as a String array
     * @param args Params to configure the process
     */
    public ObjectGenerator(String[] args) {
        parseParameters(args);
    }

    /**
     * Constructor that accepts program startup parameters as a a properties bag
     * @param args Properties to configure the process, property names should match property names from parseParameters(String[] args)
     */
    public ObjectGenerator(Properties args) {
        parseParameters(args);
    }

    /**
     * Program entry point (main method) accepting the command line args, creates instance of ObjectGenerator passing in the args and subsequently calls run()
     * @param args See parseParameters(String [] args) for details of command line args
     */
    public static void main(String[] args) {
        ObjectGenerator ing = new ObjectGenerator(args);
        ing.run();
    }

    /**
     * Parses the command line arguments
     * @param args The args
     */
    public void parseParameters(String[] args) {
        try {
            // Each recognised flag takes the next argument as its value through args[++ix].
            // Unknown arguments are skipped.
            for (int ix = 0; ix < args.length; ix++) {
                if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
                    // A flag given last with no value throws ArrayIndexOutOfBoundsException, which
                    // the catch below turns into usage output.
                    setMongoHost(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
                    // A port that is not a number throws NumberFormatException, which is also
                    // handled by the catch below.
                    setMongoPort(Integer.parseInt(args[++ix]));
                    continue;
                }
                if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
                    setMongoDB(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-u") || args[ix].equals("--mongo-username")) {
                    setUsername(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-p") || args[ix].equals("--mongo-password")) {
                    setPassword(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-c") || args[ix].equals("--config-file")) {
                    setConfigFile(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-s") || args[ix].equals("--settings")) {
                    setSettingsFile(args[++ix]);
                    continue;
                }
                if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // Parsing stops here. main still calls run(), which validates only the values
                    // set before this flag.
                    printUsage();
                    return;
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
     * Parses the command line arguments from Properties
     * @param props The properties
     */
    public void parseParameters(Properties props) {
        setMongoHost(props.getProperty("mongo-host"));
        // mongo-port must be present. Integer.parseInt(null) throws NumberFormatException, and
        // nothing here catches it. Other missing keys are left null, and validate() reports them.
        setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
        setMongoDB(props.getProperty("mongo-db"));
        setConfigFile(props.getProperty("config-file"));
        setSettingsFile(props.getProperty("settings"));
        // Username and password are only overwritten when their keys exist, so values set earlier
        // survive.
        if (props.containsKey("mongo-username")) {
            setUsername(props.getProperty("mongo-username"));
        }
        if (props.containsKey("mongo-password")) {
            setPassword(props.getProperty("mongo-password"));
        }
    }

    /**
     * Prints the usage to console err
     */
    public void printUsage() {
        System.err.println("Extractor Parameters:");
        System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
        System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
        System.err.println("-u (--mongo-username) <user name>          [OPTIONAL]  : Mongo DB User name");
        System.err.println("-p (--mongo-password) <password>           [OPTIONAL]  : Mongo DB Password");
        System.err.println("-c (--config-file) <config file>           [MANDATORY] : Object Generator Config");
        System.err.println("-s (--settings) <settings file>            [MANDATORY] : API settings file");
        System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
    }

    /**
     * Validates the parameters and loads the config file
     * @return <code>true</code> if validation was successful, or <code>false</code> if the setttings/paramenters a not correctly specified
     */
    public boolean validate() {
        // Every check runs even after one fails, so all missing values are reported in a single
        // pass.
        boolean ret = true;

        if (getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        if (getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }
        if (getMongoDB() == null) {
            System.err.println("Mongo DB database name must be provided!");
            ret = false;
        }
        if (getConfigFile() == null) {
            System.err.println("Config file name must be provided!");
            ret = false;
        }
        if (getSettingsFile() == null) {
            System.err.println("Settings file name must be provided!");
            ret = false;
        }
        // Try to open the config file
        if (getConfigFile() != null) {
            try {
                _config = new Properties();
                // A missing file raises FileNotFoundException, which is an IOException, so it
                // lands in the catch below.
                try (FileReader reader = new FileReader(getConfigFile())) {
                    _config.load(reader);
                }
            } catch (IOException ioe) {
                System.err.println("Config and/or Settings file '" + getConfigFile() + "' not found");
                ret = false;
            }
        }

        return (ret);
    }

    /**
     * Executes the generator
     */
    public void run() {
        if (validate() == false) {
            printUsage();
            return;
        }

        try {
            long start = System.currentTimeMillis();

            EMAFactory f;
            // The username picks the constructor. A password given without a username is ignored.
            if (_username == null) {
                f = new EMAFactory(_mongoHost, _mongoPort, _settingsFile, _mongoDB);
            } else {
                f = new EMAFactory(_mongoHost, _mongoPort, _settingsFile, _mongoDB, _username, _password);
            }

            try {
                // Always clear out the Document collections
                f.clearDocumentCollections();

                // _config is filled by validate(), so validate() must run before this line.
                ObjectGeneratorConfig conf = new ObjectGeneratorConfig(_config);
                conf.execute(f);
            } finally {
                f.close();
            }
            long end = System.currentTimeMillis();

            // The time covers clearing, generation and closing the factory.
            System.out.println("Total time: " + (end - start) + "ms");
            System.out.println("  " + f.getAclCount() + " Access Control List(s) generated");
            System.out.println("  " + f.getDocCount() + " Document(s) generated");
            System.out.println("  " + f.getFolderCount() + " Folder(s) generated");
            System.out.println("  " + f.getGroupCount() + " Group(s) generated");
            System.out.println("  " + f.getRelationCount() + " Relation(s) generated");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the Mongo DB Host
     * @return Mongo DB Host
     */
    public String getMongoHost() {
        return _mongoHost;
    }

    /**
     * Sets the Mongo DB Host
     * @param _mongoHost Mongo DB Host
     */
    public void setMongoHost(String _mongoHost) {
        this._mongoHost = _mongoHost;
    }

    /**
     * Gets the Mongo DB Port number
     * @return Mongo DB Port number
     */
    public int getMongoPort() {
        return _mongoPort;
    }

    /**
     * Sets the Mongo DB Port number
     * @param _mongoPort Mongo DB Port number
     */
    public void setMongoPort(int _mongoPort) {
        this._mongoPort = _mongoPort;
    }

    /**
     * Gets the Mongo DB database name
     * @return Mongo DB database name
     */
    public String getMongoDB() {
        return _mongoDB;
    }

    /**
     * Sets the Mongo DB database name
     * @param _mongoDB Mongo DB database name
     */
    public void setMongoDB(String _mongoDB) {
        this._mongoDB = _mongoDB;
    }

    /**
     * Gets the Mongo DB User name
     * @return Mongo DB User name
     */
    public String getUsername() {
        return _username;
    }

    /**
     * Sets the Mongo DB User name
     * @param _username Mongo DB User name
     */
    public void setUsername(String _username) {
        this._username = _username;
    }

    /**
     * Gets the Mongo DB Password
     * @return Mongo DB Password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Sets the Mongo DB Password
     * @param _password Mongo DB Password
     */
    public void setPassword(String _password) {
        this._password = _password;
    }

    /**
     * Gets the Config file
     * @return Config file
     */
    public String getConfigFile() {
        return _configFile;
    }

    /**
     * Sets the Config file
     * @param _configFile Config file
     */
    public void setConfigFile(String _configFile) {
        this._configFile = _configFile;
    }

    /**
     * Gets the Settings file
     * @return Settings file
     */
    public String getSettingsFile() {
        return _settingsFile;
    }

    /**
     * Sets the Settings file
     * @param _settingsFile Settings file
     */
    public void setSettingsFile(String _settingsFile) {
        this._settingsFile = _settingsFile;
    }
}
