/*
 * Rewrites a string property by applying a configured, numbered list of regular expression
 * replacements in turn.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;

public class RegExMapper extends AbstractPropertyValueMapper {

	Pattern _exps[];
	String _repl[];
	
	public RegExMapper() {
		super();
	}
	
	public void init(Properties props, String propertyPrefix) throws ValueMapperException {
		try {
			// The patterns exp.0 to exp.(expCount-1) are read; a missing or non-numeric count, or
			// a pattern that fails to compile, makes init fail.
			int expCount = Integer.parseInt(props.getProperty(propertyPrefix + ".expCount"));
			_exps = new Pattern[expCount];
			_repl = new String[expCount];
			for (int i=0;i<expCount;i++) {
				_exps[i] = Pattern.compile(props.getProperty(propertyPrefix + ".exp." + i + ".match"));
				_repl[i] = props.getProperty(propertyPrefix + ".exp." + i + ".replace");
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
			throw new ValueMapperException("Transformation properties invalid for RegExpMapper");
		}
	}
	
	public String mapValue(DB db, DBObject dbo, String propName) throws ValueMapperException {
		String value = (String) dbo.get(propName);
		if (value != null) {
			// Each pattern works on the previous output. For example, "a+"→"a" followed by "a"→"b"
			// turns "aaa" into "b".
			for (int i=0;i<_exps.length;i++) {
				LogManager.getLogger(this.getClass()).debug("Original String: " + value, (Throwable)null, (String)null );			
				Matcher mtchr = _exps[i].matcher(value);
				value = mtchr.replaceAll(_repl[i]);
				LogManager.getLogger(this.getClass()).debug("Applied regex[" + i + "] to string: " + value, (Throwable)null, (String)null );			
			}
			return value;	
		}
		// A null property value is passed through unchanged without applying any pattern.
		return null;
	}

}
