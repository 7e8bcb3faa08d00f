/*
 * Base for row sources read with hasNext, next and close, each row a Map; it gives each subclass a
 * logger named after its class and a way to change its level at runtime.
 */
package com.weldero.monorail.tools.util.queries;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public abstract class AbstractQuerySource
	{
	private Level logLevel;
	Logger lgr = LogManager.getLogger(this.getClass().getName());
	
	public abstract boolean hasNext();
	public abstract Map next();
	public abstract void close();
	
	public Level getLogLevel()
	    {
	    return logLevel;
	    }

	public void setLogLevel(Level level)
	    {
	    logLevel = level;
		// The cast needs log4j-core as the backend; getLoggerConfig returns the nearest configured
		// ancestor when none matches, so the new level may reach other loggers.
		LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(lgr.getName());
		loggerConfig.setLevel(level);
		ctx.updateLoggers();
	    }


	public void setLogLevel(String logLevelStr)
		{
		// Level.toLevel falls back to DEBUG for an unrecognized name.
		setLogLevel(Level.toLevel(logLevelStr));
		}
	}
