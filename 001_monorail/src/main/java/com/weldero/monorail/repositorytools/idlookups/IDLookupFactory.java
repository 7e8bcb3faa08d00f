/*
 * Builds an IIDLookup by reflection from the class named in the "classname" property and passes it
 * the same properties. On any failure it logs and returns null, or a partly set-up instance if
 * only init failed.
 */
package com.weldero.monorail.repositorytools.idlookups;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class IDLookupFactory {

	public static final String CLASSNAME = "classname";

	public static IIDLookup getInstanceForConfig(Properties p)	{
		
		String className = p.getProperty(CLASSNAME);
		
		IIDLookup lkup = null;
		try {
			Class c = IDLookupFactory.class;
			lkup = (IIDLookup)Class.forName(className).newInstance();
			lkup.init(p);
		} catch (Exception e) {
			LogManager.getLogger(IDLookupFactory.class).fatal("Error initializing lookup of class: " + className, e);
		}
		
		return lkup;
	}
	
	
}
