/*
 * Builds a per-property table of value transformers from properties entries and applies them by
 * property name. Entries of the form class.<name>=<class> register transformer classes. Entries of
 * the form <type>.<property>.<modifier> pick a registered class by name prefix, create it
 * reflectively, configure it with the key, the value and the optional map access, and store it
 * under the property name. Every constructor and file-based initialize ends in the
 * Properties-based initialize. apply then runs the stored transformer for a property, or returns
 * the value untouched when none exists.
 */
package com.weldero.monorail.clone.db.override;

import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.clone.utils.IMapAccess;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OverrideSet {
	/**
	 * Keyed by property name, so it holds at most one definition per property; a later put for the
	 * same name replaces the earlier one.
	 */
	HashMap<String, AbstractOverrideDefinition> overrides = new HashMap<String, AbstractOverrideDefinition>();
	
	
	public OverrideSet(String typeName, Properties props) throws OverrideException {
		initialize(typeName, props, null);
	}
	
	public OverrideSet(String typeName, File propsFile) throws OverrideException {
		initialize(typeName, propsFile, null);
	}

	public OverrideSet(String typeName, Properties props, IMapAccess mapAccess) throws OverrideException {
		initialize(typeName, props, mapAccess);
	}
	
	public OverrideSet(String typeName, File propsFile, IMapAccess mapAccess) throws OverrideException {
		initialize(typeName, propsFile, mapAccess);
	}

	public OverrideSet(String typeName, String propsFileName, IMapAccess mapAccess) throws OverrideException {
		initialize(typeName, PropertyUtility.readFromFile(propsFileName), mapAccess);
	}
	
	/**
	 * Summary:
	 * Loads the overrides from a properties file
	 * @param typeName
	 * @param propsFile
	 * @throws OverrideException 
	 */
	public void initialize(String typeName, File propsFile) throws OverrideException {
		initialize(typeName, propsFile, null);
	}
	
	public void initialize(String typeName, File propsFile, IMapAccess mapAccess) throws OverrideException {
		Properties props = new Properties();
		try {
			// Any loading or setup error is passed on to the caller as an OverrideException.
			PropertyUtility.loadFrom(props, propsFile);
			initialize(typeName, props, mapAccess);
		}
		catch (OverrideException e) {
			// Rethrown as is, so setup errors from the inner initialize are not wrapped a second
			// time.
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new OverrideException("Error loading overrides from: " + propsFile + ", " + e.getMessage());
		}
	}
	
	public void initialize(String typeName, Properties props) throws OverrideException {
		initialize(typeName, props, null);
	}
	
	public void initialize(String typeName, Properties props, IMapAccess mapAccess) throws OverrideException {
		HashMap<String,String> classMap = getClassMap(props);
		Iterator<?> i1 = props.keySet().iterator();
		while (i1.hasNext()) {
			String key = (String)i1.next();
			// The type prefix is matched case-insensitively, but property and modifier are cut out
			// by position: odtype.odfield1.trim gives propName odfield1 and defName trim.
			if (key.toLowerCase().startsWith(typeName.toLowerCase() + ".")) {
				// find the setting:
				int pos = key.indexOf(".", typeName.length() + 1);
				// the property to where the setting applies:
				String propName = key.substring(typeName.length() + 1, pos);
				// the definition of the modifier:
				String defName = key.substring(pos + 1);
				Logger.getLogger(this.getClass()).info("propName=" + propName + ", defName=" + defName);
				
				// find the class:
				boolean bFound = false;
				// Each registered name that is a prefix of defName is instantiated, so defName
				// trim(x) matches a registration named trim; with overlapping names, whichever is
				// stored last replaces the others.
				for(String def : classMap.keySet()) {
					if (defName.startsWith(def)) {
						bFound=true;
						try {
							AbstractOverrideDefinition aod = (AbstractOverrideDefinition)Class.forName(classMap.get(def)).newInstance();
							aod.initializeWithMap(key, props.getProperty(key), mapAccess);
							overrides.put(propName, aod);
						}
						catch (Exception exc) {
							exc.printStackTrace();
							throw new OverrideException("Error initializing override class: " + classMap.get(def) + ", " + exc.getMessage());
						}
					}
				}
				// A modifier with no registered class aborts the whole load.
				if (!bFound) { 
					throw new OverrideException("No class def found for modifier: " + defName);
				}
			}
		}
	}
	
	/**
	 * Collects a map of key/values for classes in the property file
	 * @return
	 */
	private HashMap<String, String> getClassMap(Properties props) {
		HashMap<String, String> cm = new HashMap<String, String>();
		
		for(Object k : props.keySet()) {
			String key = (String)k;
			// A key class.trim yields the name trim, because the substring skips the five letters
			// of the prefix and its dot.
			if (key.startsWith("class")) {
				// found, get the entry:
				String classname = key.substring(6);
				cm.put(classname, props.getProperty(key));
			}
		}
		
		return cm;
	}

    
	public AbstractOverrideDefinition getOverrideForField(String propName) {
		return overrides.get(propName);		
	}
	
	public boolean hasOverrides() {
		return overrides.size() > 0;
	}
	
	
	public String apply(String propName, String currValue) {
		if (overrides.containsKey(propName)) {
			return (overrides.get(propName)).apply(currValue);
		}
		else return currValue;
	}
	
	
	
}
