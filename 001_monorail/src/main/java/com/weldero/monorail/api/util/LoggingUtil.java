/*
 * Builds a Log4j 2 configuration in code that sends one named logger to its own file, so callers
 * can write report lines through LogManager.getLogger(loggerName). The two shorter overloads
 * default to INFO level and the "%m%n" pattern, which writes only the message and a newline.
 */
package com.weldero.monorail.api.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public class LoggingUtil {

	public static void initCustomLogger(String loggerName, String fileNamePrefix, boolean bAddDate, String ext) {
		initCustomLogger(loggerName, fileNamePrefix, bAddDate, ext, Level.INFO, "%m%n");
	}
	
	public static void initCustomLogger(String loggerName, String fileNamePrefix, boolean bAddDate, String ext, Level lvl) {
		initCustomLogger(loggerName, fileNamePrefix, bAddDate, ext, lvl, "%m%n");
	}
	
	public static void initCustomLogger(String loggerName, String fileNamePrefix, boolean bAddDate, String ext, Level lvl, String pattern) {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		
		// The file name is the prefix, then an optional "-yyyy-MM-dd_HH-mm-ss" stamp, then "." and
		// ext. For example, "retry" with txt and no date gives "retry.txt".
		StringBuffer sb = new StringBuffer(fileNamePrefix);
		if (bAddDate) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			sb.append("-").append(fmt.format(new Date()));
		}
		sb.append(".").append(ext);
		
		// create a simple file appender
		String appenderName = loggerName + "-Appender";
		// The appender name comes from the logger name ("retry" gives "retry-Appender"), which is
		// how the logger's appender reference below finds it.
		AppenderComponentBuilder file = builder.newAppender(appenderName, "File");
		file.addAttribute("fileName", sb.toString());
		// append false means each initialization truncates an existing file of the same name.
		file.addAttribute("append", false);
		LayoutComponentBuilder layout = builder.newLayout("PatternLayout");
		layout.addAttribute("pattern", pattern);
		file.add(layout);
		builder.add(file);
		
		// create a non-additive logger writing only to that appender
		LoggerComponentBuilder logger = builder.newLogger(loggerName, lvl );
		logger.add(builder.newAppenderRef(appenderName));
		// With additivity false, these lines stay out of any appenders on parent loggers,
		// including the root.
		logger.addAttribute("additivity", false);
		builder.add(logger);
		
		// initialize the configuration
		Configurator.initialize((Configuration) builder.build());
	}
}
