package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.StorageMap;
import com.weldero.monorail.commons.Modes;
import com.weldero.monorail.engine.EngineConfig;
import com.weldero.monorail.engine.EngineParameters;
import com.weldero.monorail.engine.EnginePool;
import com.weldero.monorail.engine.IngestionEngine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Polls a source database for pending queue items of one queue and logs each one, after setting up
 * an ingestion engine configured from the target connection.
 */
public class Synchro
{
	public final Logger LOGGER = LogManager.getLogger(this.getClass());
	private static final String TOOL_VERSION = "1.4.0";
	private String storageMapFileName = null;
	String sourceJdbcDriver = null;
	String sourceJdbcConnection = null;
	String sourceJdbcUsername = null;
	String sourceJdbcPassword = null;
	String targetJdbcDriver = null;
	String targetJdbcConnection = null;
	String targetJdbcUsername = null;
	String targetJdbcPassword = null;
	String repositoryName = null;
	String repositoryUsername = null;
	String repositoryPassword = null;
	boolean dryRun = false;
	/**
	 * No command-line option sets this; only setThreadCount changes it. Values below 2 select
	 * single engine mode.
	 */
	int threadCount = 1; // default
	/**
	 * Milliseconds; set through -i.
	 */
	long interval = 1000; // ms
	String queueName = null;

	ThreadPoolExecutor _threadPool = null;
	EnginePool _enginePool = null;
	/**
	 * Set only when threadCount is below 2; otherwise _enginePool and _threadPool are used
	 * instead.
	 */
	IngestionEngine _ieng = null; // for single thread only!

	/**
	 * Processes command line parameters & runs the tool.
	 * @param args Command line parameters.
	 */
	public static void main(String[] args) throws Exception
	{
		Synchro tool = new Synchro();
		// Value options take the next element as their value, so an option with no value throws
		// ArrayIndexOutOfBoundsException out of main. Any unrecognised argument throws before
		// run() starts. Repository name, username and password have no option and stay null here.
		for(int ix = 0; ix < args.length; ix++)
		{
			if ((args[ix].equals("-sd")) || (args[ix].equals("--source-driver")))
			{
				ix++;
				tool.setSourceJdbcDriver(args[ix]);
			}
			else if ((args[ix].equals("-sc")) || (args[ix].equals("--source-connection")))
			{
				ix++;
				tool.setSourceJdbcConnection(args[ix]);
			}
			else if ((args[ix].equals("-su")) || (args[ix].equals("--source-username")))
			{
				ix++;
				tool.setSourceJdbcUsername(args[ix]);
			}
			else if ((args[ix].equals("-sp")) || (args[ix].equals("--source-password")))
			{
				ix++;
				tool.setSourceJdbcPassword(args[ix]);
			}
			else if ((args[ix].equals("-td")) || (args[ix].equals("--target-driver")))
			{
				ix++;
				tool.setTargetJdbcDriver(args[ix]);
			}
			else if ((args[ix].equals("-tc")) || (args[ix].equals("--target-connection")))
			{
				ix++;
				tool.setTargetJdbcConnection(args[ix]);
			}
			else if ((args[ix].equals("-tu")) || (args[ix].equals("--target-username")))
			{
				ix++;
				tool.setTargetJdbcUsername(args[ix]);
			}
			else if ((args[ix].equals("-tp")) || (args[ix].equals("--target-password")))
			{
				ix++;
				tool.setTargetJdbcPassword(args[ix]);
			}
			else if ((args[ix].equals("-sm")) || (args[ix].equals("--storage-map")))
			{
				ix++;
				tool.setStorageMapFileName(args[ix]);
			}
			else if ((args[ix].equals("-dr")) || (args[ix].equals("--dry-run")))
			{
				tool.setDryRun(true);
			}
			else if ((args[ix].equals("-q")) || (args[ix].equals("--queue-name")))
			{
				ix++;
				tool.setQueueName(args[ix]);
			}
			else if ((args[ix].equals("-i")) || (args[ix].equals("--interval")))
			{
				ix++;
				// A non-numeric value prints an error and leaves the interval unchanged, 1000 ms
				// by default.
				tool.setInterval(args[ix]);
			}
			else if ((args[ix].equals("-dr")) || (args[ix].equals("--dry-run")))
			{
				tool.setDryRun(true);
			}
			else
			{
				throw new Exception("Unknown parameter: " + args[ix]);
			}
		}
		tool.run();
	}
	
	/**
	 * Constructor.
	 */
	public Synchro()
	{
	}
	
	/**
	 * Sets up the connections and ingestion engine, then polls the queue.
	 */
	public void run() throws Exception
	{
		System.out.println("Running tool version: " + Synchro.TOOL_VERSION);
		
		StorageMap sm = null;
		Logger lgr = LogManager.getLogger(this.getClass());
		Connection srcConn = null;
		Connection trgConn = null;
		try
		{
			// 0. Get mapping information
			sm = new StorageMap(storageMapFileName);
			
			// 1. Open connection to source database
			Class.forName(this.sourceJdbcDriver);
			srcConn = DriverManager.getConnection(this.sourceJdbcConnection, this.sourceJdbcUsername, this.sourceJdbcPassword);
			// With auto-commit off, statements on these connections stay inside an open
			// transaction until an explicit commit.
			srcConn.setAutoCommit(false);

			// 2. Open connection to target database
			Class.forName(this.targetJdbcDriver);
			trgConn = DriverManager.getConnection(this.targetJdbcConnection, this.targetJdbcUsername, this.targetJdbcPassword);
			trgConn.setAutoCommit(false);

			// 3.1. Setup Ingestion Engine
			EngineConfig ec = new EngineConfig(true);
			ec.getBatchSize();
			ec.getCompletionCheckInterval();

			// 3.3. Instantiate the engine parameters bean
			EngineParameters params = new EngineParameters();
			params.setDctmDomain(null);
			params.setDctmPassword(repositoryPassword);
			params.setDctmUserName(repositoryUsername);
			params.setDocbaseName(repositoryName);
			params.setJdbcConnStr(targetJdbcConnection);
			params.setJdbcDriver(targetJdbcDriver);
			params.setJdbcPassword(targetJdbcPassword);
			params.setJdbcUserName(targetJdbcUsername);
			params.setTablePrefix("");
			params.setMode(Modes.MODE_DELTA);
			params.setNoBatch(true);
			params.setMergeContent(false);
			params.setDryRun(this.dryRun);
			// Clone migration is on only when the CLONE_MIGRATION system property equals "TRUE"
			// ignoring case, for example -DCLONE_MIGRATION=true.
			params.setCloneMigration( "TRUE".equalsIgnoreCase(System.getProperty("CLONE_MIGRATION")));
			// commit-by-batch support (if enabled)
			params.setCommitByBatch(ec.isCommitByBatch());

			// print start message
			if(params.isCloneMigration())
			{
				LOGGER.info("Using CLONE_MIGRATION mode", null, null);
			}

			// 8. Create batch processing engine
			if (threadCount < 2)
			{
				LOGGER.info("Using single thread ingestion mode", null, null);
				_ieng = new IngestionEngine(params);
			}
			else
			{	
				LOGGER.info("Using multi thread ingestion mode with thread count=" + threadCount, null, null);
				_enginePool = new EnginePool(params);
				// The JDK's fixed thread pool is a ThreadPoolExecutor, so this cast holds there.
				_threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(threadCount);
			}
			
			StringBuilder sbSQL = null;
			// The queue name is bound as a parameter. A null queue name binds SQL NULL, and "name
			// = NULL" matches no row.
			sbSQL = new StringBuilder("SELECT item_name, item_type, item_id FROM dmi_queue_item WHERE task_state = 'pending' AND name = ?");
			PreparedStatement queueStmt = srcConn.prepareStatement(sbSQL.toString());
			queueStmt.setString(1, this.getQueueName());
			// This loop has no exit condition. run() leaves it only through an exception, which
			// the catch below prints and rethrows.
			for(;;)
			{
				lgr.info("Polling inbox: " + this.getQueueName());
				// The same prepared statement is executed again on each pass.
				ResultSet queueRs = queueStmt.executeQuery();
				while (queueRs.next())
				{
					String itemName = queueRs.getString("item_name");
					String itemId = queueRs.getString("item_id");
					String itemType = queueRs.getString("item_type");
					lgr.info("Processing: " + itemName + "/" + itemId + "/" + itemType);
				}
				queueRs.close();
				Thread.sleep(interval);
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			throw exc;
		}
		finally
		{
			if (trgConn != null)
			{
				try { trgConn.close(); } catch(Exception e) { e.printStackTrace(); }
			}
			if (srcConn != null)
			{
				try { srcConn.close(); } catch(Exception e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * @return the storageMapFileName
	 */
	public String getStorageMapFileName()
	{
		return storageMapFileName;
	}

	/**
	 * @param storageMapFileName the storageMapFileName to set
	 */
	public void setStorageMapFileName(String storageMapFileName)
	{
		this.storageMapFileName = storageMapFileName;
	}

	/**
	 * @return the sourceJdbcDriver
	 */
	public String getSourceJdbcDriver()
	{
		return sourceJdbcDriver;
	}

	/**
	 * @param sourceJdbcDriver the sourceJdbcDriver to set
	 */
	public void setSourceJdbcDriver(String sourceJdbcDriver)
	{
		this.sourceJdbcDriver = sourceJdbcDriver;
	}

	/**
	 * @return the sourceJdbcConnection
	 */
	public String getSourceJdbcConnection()
	{
		return sourceJdbcConnection;
	}

	/**
	 * @param sourceJdbcConnection the sourceJdbcConnection to set
	 */
	public void setSourceJdbcConnection(String sourceJdbcConnection)
	{
		this.sourceJdbcConnection = sourceJdbcConnection;
	}

	/**
	 * @return the sourceJdbcUsername
	 */
	public String getSourceJdbcUsername()
	{
		return sourceJdbcUsername;
	}

	/**
	 * @param sourceJdbcUsername the sourceJdbcUsername to set
	 */
	public void setSourceJdbcUsername(String sourceJdbcUsername)
	{
		this.sourceJdbcUsername = sourceJdbcUsername;
	}

	/**
	 * @return the sourceJdbcPassword
	 */
	public String getSourceJdbcPassword()
	{
		return sourceJdbcPassword;
	}

	/**
	 * @param sourceJdbcPassword the sourceJdbcPassword to set
	 */
	public void setSourceJdbcPassword(String sourceJdbcPassword)
	{
		this.sourceJdbcPassword = sourceJdbcPassword;
	}

	/**
	 * @return the targetJdbcDriver
	 */
	public String getTargetJdbcDriver()
	{
		return targetJdbcDriver;
	}

	/**
	 * @param targetJdbcDriver the targetJdbcDriver to set
	 */
	public void setTargetJdbcDriver(String targetJdbcDriver)
	{
		this.targetJdbcDriver = targetJdbcDriver;
	}

	/**
	 * @return the targetJdbcConnection
	 */
	public String getTargetJdbcConnection()
	{
		return targetJdbcConnection;
	}

	/**
	 * @param targetJdbcConnection the targetJdbcConnection to set
	 */
	public void setTargetJdbcConnection(String targetJdbcConnection)
	{
		this.targetJdbcConnection = targetJdbcConnection;
	}

	/**
	 * @return the targetJdbcUsername
	 */
	public String getTargetJdbcUsername()
	{
		return targetJdbcUsername;
	}

	/**
	 * @param targetJdbcUsername the targetJdbcUsername to set
	 */
	public void setTargetJdbcUsername(String targetJdbcUsername)
	{
		this.targetJdbcUsername = targetJdbcUsername;
	}

	/**
	 * @return the targetJdbcPassword
	 */
	public String getTargetJdbcPassword()
	{
		return targetJdbcPassword;
	}

	/**
	 * @param targetJdbcPassword the targetJdbcPassword to set
	 */
	public void setTargetJdbcPassword(String targetJdbcPassword)
	{
		this.targetJdbcPassword = targetJdbcPassword;
	}

	/**
	 * @return the dryRun
	 */
	public boolean isDryRun()
	{
		return dryRun;
	}

	/**
	 * @param dryRun the dryRun to set
	 */
	public void setDryRun(boolean dryRun)
	{
		this.dryRun = dryRun;
	}

	/**
	 * @return the interval
	 */
	public long getInterval()
	{
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(long interval)
	{
		this.interval = interval;
	}
	
	/**
	 * @param interval the interval to set, as a numeric string
	 */
	public void setInterval(String interval)
	{
		try
		{
			// Accepts only whole numbers of milliseconds, for example "500".
			long i = Long.parseLong(interval);
			this.setInterval(i);
		}
		catch(Exception pe)
		{
			System.err.println("Number format invalid for 'interval':" + interval);
		}
	}

	/**
	 * @return the queueName
	 */
	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * @param queueName the queueName to set
	 */
	public void setQueueName(String queueName)
	{
		this.queueName = queueName;
	}

	/**
	 * @return the repositoryName
	 */
	public String getRepositoryName()
	{
		return repositoryName;
	}

	/**
	 * @param repositoryName the repositoryName to set
	 */
	public void setRepositoryName(String repositoryName)
	{
		this.repositoryName = repositoryName;
	}

	/**
	 * @return the repositoryUsername
	 */
	public String getRepositoryUsername()
	{
		return repositoryUsername;
	}

	/**
	 * @param repositoryUsername the repositoryUsername to set
	 */
	public void setRepositoryUsername(String repositoryUsername)
	{
		this.repositoryUsername = repositoryUsername;
	}

	/**
	 * @return the repositoryPassword
	 */
	public String getRepositoryPassword()
	{
		return repositoryPassword;
	}

	/**
	 * @param repositoryPassword the repositoryPassword to set
	 */
	public void setRepositoryPassword(String repositoryPassword)
	{
		this.repositoryPassword = repositoryPassword;
	}

	/**
	 * @return the threadCount
	 */
	public int getThreadCount()
	{
		return threadCount;
	}

	/**
	 * @param threadCount the threadCount to set
	 */
	public void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}


}
