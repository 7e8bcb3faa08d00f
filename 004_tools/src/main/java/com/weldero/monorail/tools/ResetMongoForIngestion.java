/*
 * Command-line tool that sets newObjId to "unassigned" and status to "extracted" on every document
 * of the "load" collection in one Mongo database. Connection settings come from command-line flags
 * or from a Properties object, and both paths store them in the instance fields through the same
 * setters. run() first calls validate() on those fields, then opens a client, issues a single
 * multi-document update, prints the matched count and the elapsed time, and closes the client.
 * main builds the tool from its arguments, so parsing always happens before validation.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;
import com.weldero.monorail.api.util.MongoDBUtil;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetMongoForIngestion
{
	String _mongoHost = null;
	/**
	 * -1 marks the port as not given; validate() tests for exactly this value.
	 */
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;

	Logger lgr = LogManager.getLogger(this.getClass().getName());

	/**
	 * Constructor.
	 * 
	 */
	public ResetMongoForIngestion()
	{
	}

	/**
	 * Constructor.
	 * 
	 */
	public ResetMongoForIngestion(String[] args)
	{
		// Parsing runs inside the constructor, so a help flag or a bad argument can end the JVM
		// before the object is returned.
		this.parseParameters(args);
	}

	/**
	 * Constructor.
	 */
	public ResetMongoForIngestion(Properties args)
	{
		this.parseParameters(args);
	}

	public static void main(String[] args)
	{
		ResetMongoForIngestion tool = new ResetMongoForIngestion(args);
		tool.run();
	}

	/**
	 * Parse all command line parameters and set the matching values. On invalid
	 * parameters an error text and the usage are printed.
	 * 
	 * @param theargs
	 * 		String array of parameters from command line.
	 */
	public void parseParameters(String theargs[])
	{
		try
		{
			// Each recognised flag consumes the next argument as its value by advancing ix.
			// Unrecognised arguments are skipped silently.
			for(int ix = 0; ix < theargs.length; ix++) 
			{
				if (theargs[ix].equals("-mh") || theargs[ix].equals("--mongo-host"))
				{
					ix++;
					// If a flag is the last argument, theargs[ix] throws
					// ArrayIndexOutOfBoundsException, which the catch below turns into an error
					// message, the usage text and exit status 1.
					setMongoHost(theargs[ix]);
				}
				else if (theargs[ix].equals("-mp") || theargs[ix].equals("--mongo-port"))
				{
					ix++;
					// A non-numeric port such as "27x" throws NumberFormatException and takes the
					// same exit-1 path.
					setMongoPort(Integer.parseInt(theargs[ix])); 

				}
				else if (theargs[ix].equals("-md") || theargs[ix].equals("--mongo-db"))
				{
					ix++;
					setMongoDB(theargs[ix]);
				}
				else if (theargs[ix].equals("-mu") || theargs[ix].equals("--mongo-user"))
				{
					ix++;
					setMongoUsername(theargs[ix]);
				}
				else if (theargs[ix].equals("-mpw") || theargs[ix].equals("--mongo-password"))
				{
					ix++;
					setMongoPassword(theargs[ix]);
				}
				else if (theargs[ix].equals("-h") || theargs[ix].equals("--help"))
				{
					// Parsing stops here and later arguments are ignored; the process exits
					// with status 0, so run() is not called.
					this.printUsage();
					System.exit(0);
				}
			}
		}
		catch(Exception exc)
		{
			System.err.println("ERROR: Invalid parameters");
			this.printUsage();
			System.exit(1);
		}
	}
	
	/**
	 * Parse parameters from a set of properties.
	 * 
	 * @param props
	 * 		Properties holding the Mongo DB connection values.
	 */
	public void parseParameters(Properties props)
	{
		setMongoHost(props.getProperty("mongo-host"));
		// A missing mongo-port property makes Integer.parseInt receive null and throw
		// NumberFormatException; nothing here catches it, so it reaches the caller.
		setMongoPort(Integer.parseInt(props.getProperty("mongo-port"))); 
		setMongoDB(props.getProperty("mongo-db"));
		// The username and password are only assigned when their keys exist; otherwise they keep
		// their earlier values, null by default.
		if (props.containsKey("mongo-user"))
			setMongoUsername( props.getProperty("mongo-user") ); 
		if (props.containsKey("mongo-password"))
			setMongoPassword( props.getProperty("mongo-password") );
	}

	/**
	 * Print tool usage options and explanations.
	 */
	public void printUsage()
	{
		System.err.println("ResetMongoForIngestion Parameters:");
		System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu (--mongo-user) <username>              [OPTIONAL]  : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>         [OPTIONAL]  : Mongo DB Password");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
	}

	/**
	 * Validate parameters obtained from parseParameters.
	 * 
	 * @return
	 * 		boolean. <code>True</code> if validation is successful, <code>False</code> if otherwise.
	 */
	public boolean validate()
	{
		// Every check runs even after one fails, so all missing values are reported in one pass.
		// Username and password are optional and are not checked.
		boolean ret = true;
		if (this.getMongoHost() == null)
		{
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}
		if (this.getMongoPort() == -1)
		{
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}
		if (this.getMongoDB() == null)
		{
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}
		return ret;
	}

	/**
	 * Resets every document of the "load" collection to an unassigned, extracted state.
	 */
	public void run()
	{
		// check parameters. If something's wrong we need to tell the user.
		if (validate() == false)
		{
			printUsage();
			return;
		}

		MongoClient client = null;
		try{
			long start = System.currentTimeMillis();

			// All five connection values are taken from the fields filled in by parseParameters.
			client = MongoDBUtil.getMongoClient(this._mongoHost, this._mongoPort, this._mongoUsername, this._mongoPassword, Integer.MAX_VALUE);

			DB db = client.getDB(this._mongoDB);

			BasicDBObject props = new BasicDBObject()
					.append("newObjId", "unassigned")
					.append("status", "extracted");

			BasicDBObject set = new BasicDBObject()
					.append("$set", props);

			// An empty filter matches every document in the collection, so the $set applies to all
			// of them.
			BasicDBObject where = new BasicDBObject();

			DBCollection load = db.getCollection("load");
			// updateMulti changes every matching document instead of only the first; getN then
			// reports how many were affected.
			WriteResult wr = load.updateMulti(where, set);
			System.out.println("Update complete");
			System.out.println(wr.getN() + " row(s) updated");
			
			long end = System.currentTimeMillis();
			System.out.println("Final complete: " + (end-start) + "ms");

		}catch(Exception e){
			// Failures are only printed, not rethrown, so main returns normally even when the
			// update fails.
			e.printStackTrace();
		}finally{
			// The client is closed whether the update succeeded or not; the null check covers a
			// failure inside getMongoClient.
			if (client != null)
				client.close();
		}
	}
	
	public String getMongoHost()
	{
		return _mongoHost;
	}
	
	public void setMongoHost(String _mongoHost)
	{
		this._mongoHost = _mongoHost;
	}
	
	public int getMongoPort()
	{
		return _mongoPort;
	}
	
	public void setMongoPort(int _mongoPort)
	{
		this._mongoPort = _mongoPort;
	}
	
	public String getMongoDB()
	{
		return _mongoDB;
	}
	
	public void setMongoDB(String _mongoDB)
	{
		this._mongoDB = _mongoDB;
	}
	
	public String getMongoUsername()
	{
		return _mongoUsername;
	}
	
	public void setMongoUsername(String _mongoUsername)
	{
		this._mongoUsername = _mongoUsername;
	}
	
	public String getMongoPassword()
	{
		return _mongoPassword;
	}
	
	public void setMongoPassword(String _mongoPassword)
	{
		this._mongoPassword = _mongoPassword;
	}
}
