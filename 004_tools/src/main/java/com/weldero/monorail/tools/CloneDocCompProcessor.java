/*
 * Checks the property differences between a source and a target document against rules read from a
 * properties file and counts the rest as issues. init loads the file named by the
 * IGNORELIST_CP_CONFIG system property and fills the expected-property list, the user-field list
 * and the user map; processComparisonResult is then called per compared object and updates three
 * counters; deInit logs the totals and the elapsed time. All output goes through the logger named
 * by the output-logger property, so init must run before the other methods.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.compare.AbstractComparisonProcessor;
import com.weldero.monorail.api.compare.CompareResult;
import com.weldero.monorail.api.compare.PropertyModification;
import com.weldero.monorail.api.util.PropertyUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CloneDocCompProcessor extends AbstractComparisonProcessor {
    
	Logger lgr;
	/**
	 * Property names whose modifications are never reported, and property names compared through
	 * usermap.
	 */
	ArrayList<String> propNameList = new ArrayList<String>();
	ArrayList<String> userFieldList = new ArrayList<String>();
	/**
	 * Maps a source user name to the user name expected on the target.
	 */
	HashMap<String,String> usermap = new HashMap<String,String>();
	Properties props = new Properties();
	
	long startTime;
	
	/**
	 * processedCount counts objects seen, issueCount each bad modification, affectedObjectsCount
	 * objects with at least one.
	 */
	int processedCount = 0;
	int issueCount = 0;
	int affectedObjectsCount = 0;
	
	public CloneDocCompProcessor() {
		
	}
	
    public void init() {
    	try {
			startTime = System.currentTimeMillis();
			// A missing property key makes getProperty return null and split throw; the exception
			// is only printed, and any lists or map not yet filled stay empty.
			PropertyUtility.loadFrom(props, System.getProperty("IGNORELIST_CP_CONFIG"));
			lgr = Logger.getLogger(props.getProperty("output-logger"));
			// Entries are split on commas without trimming, so "a, b" yields "a" and " b", and "
			// b" will not match a property named "b".
			String[] expList = props.getProperty("expected-mods-list").split(",");
			
			for (String name : expList) {
				propNameList.add(name);
			}
			
			String[] fieldList = props.getProperty("user-field-list").split(",");
			for (String name : fieldList) {
				userFieldList.add(name);
			}
			
			// Every key starting with "usermap." adds a mapping: usermap.src1=tgt1 stores src1 ->
			// tgt1 (substring(8) drops the 8-character prefix).
			for (Object p: props.keySet()) {
				String propName = (String) p;
				if (propName.startsWith("usermap.")) {
					String sourceName  = propName.substring(8);
					String targetName = props.getProperty(propName);
					usermap.put(sourceName, targetName);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Needs lgr from init(); without it this throws NullPointerException.
     */
    private void print(String message) {
    	lgr.info(message);
    }

    /**
     * Modifications of expected properties are ignored. User fields count as issues only when the
     * target differs from the mapped source user. Any other property passes only if one side is
     * null and the other is "NULLDATE". A source user missing from usermap counts as an issue
     * unless the target value is also null.
     */
    public void processComparisonResult(CompareResult cr, Document so, Document to) {
        // "so" is from the source
        // "to" is from the target
        try {
        	// Counted before any check, so an object is counted even if a later step throws.
        	processedCount++;
        	
        	boolean bAffected = false;

        	print("Checking Object ID: " + to.getObjectId());
        	
        	for (PropertyModification pm : cr.getMods()) {
        		String propName = pm.getPropertyName();
        		if (!propNameList.contains(propName)) {
        			if (userFieldList.contains(propName)) {
        				// Example: with src1 -> tgt1, source "src1" and target "tgt1" pass, while
        				// target "src1" is an issue because an unchanged user is still expected to
        				// be mapped.
        				if (!Objects.equals(usermap.get(pm.getSourceValue()), pm.getTargetValue())) {
        	                print("Error: unexpected property modification: " + pm.toString());
                    		issueCount++;
        	                bAffected = true;				
        				}
        			} else if (!(((pm.getSourceValue() == null) && "NULLDATE".equals(pm.getTargetValue())) || ((pm.getTargetValue() == null) 
        					&& "NULLDATE".equals(pm.getSourceValue())))) {
        				print("Error: unexpected property modification: " + pm.toString());
        				issueCount++;
        	            bAffected = true;
        			}
        		}
        	}
            
            // Example: three bad modifications on one object add 3 to issueCount but only 1 to
            // affectedObjectsCount.
            if (bAffected) {
                affectedObjectsCount++;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public void deInit() {
        // Print results status here
    	try {
			print("--------------------------");
			print("SUMMARY:");
			print("--------");
    		print(processedCount + " object(s) processed");
			print(affectedObjectsCount + " object(s) have errors");
			print(issueCount + " total issue(s) found");
			
			long now = System.currentTimeMillis();
			// Elapsed time is measured from the start of init().
			print("Processing Time: " + (now - startTime) + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		}    
    }

	/**
	 * The counters can be read after processing, e.g. to act on a non-zero issue count.
	 */
	public int getProcessedCount() {
		return processedCount;
	}

	public int getIssueCount() {
		return issueCount;
	}

	public int getAffectedObjectsCount() {
		return affectedObjectsCount;
	}
}
