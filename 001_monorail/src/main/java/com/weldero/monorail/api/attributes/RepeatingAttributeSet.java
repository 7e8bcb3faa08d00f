/*
 * Keeps several string values per property name in a map of lists, turning dates, ints and longs
 * into text before appending. Every put, clear, sort and deduplicate goes through getValueList
 * with creation on, so calling any of them makes the name exist even with no values. The
 * one-argument getValueList and truncateValueList never create a name. asMap and keySet hand out
 * the live map, so changes made through them show up in this set.
 */
package com.weldero.monorail.api.attributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RepeatingAttributeSet {
	HashMap<String, ArrayList<String>> hm = new HashMap<String, ArrayList<String>>();
	/**
	 * Dates are stored as text in the same pattern SingleAttributeSet uses, so dated values in
	 * both sets read alike.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");	

	public void put(String propertyName, String propertyValue) {
		ArrayList<String> al = getValueList(propertyName, true);
		al.add(propertyValue);
	}
	
	/**
	 * Clears the values of a repeating attribute while keeping the attribute itself.
	 * @param propertyName The property name.
	 */
	public void clear(String propertyName) {
		// Unlike truncateValueList, this creates an empty list when the name is absent, so the
		// name then appears in keySet.
		ArrayList<String> al = getValueList(propertyName, true);
		al.clear();
	}	
	
	public void put(String propertyName, Date propertyValue) {
		ArrayList<String> al = getValueList(propertyName, true);
		al.add(dtfmt.format(propertyValue));
	}

	public void put(String propertyName, long propertyValue) {
		ArrayList<String> al = getValueList(propertyName, true);
		al.add("" + propertyValue);
	}

	public void put(String propertyName, int propertyValue) {
		ArrayList<String> al = getValueList(propertyName, true);
		al.add("" + propertyValue);
	}

	public void put(String propertyName, String[] propertyValues) {
		ArrayList<String> al = getValueList(propertyName, true);
		for(String value: propertyValues) {
			al.add(value);
		}
	}

	public void put(String propertyName, ArrayList<String> propertyValues) {
		ArrayList<String> al = getValueList(propertyName, true);
		for(String value: propertyValues) {
			al.add(value);
		}
	}
	
	public void putAll(Map<String, ArrayList<String>> propertyMap) {
		Set<String> hmKeys = propertyMap.keySet();
		for (String key: hmKeys) {
			// Each list's values are appended after any existing ones rather than replacing them.
			this.put(key, propertyMap.get(key));
		}
	}
	
	public void deduplicate(String propName) {
		ArrayList<String> thisValueList = getValueList(propName, true);
		if(thisValueList.size() > 0) {
			// LinkedHashSet keeps the first occurrence of each value in its original order, so [b,
			// a, b] becomes [b, a]. Refilling the same list object keeps references held through
			// asMap or getValueList valid.
			Set<String> s = new LinkedHashSet<>(thisValueList);
			thisValueList.clear();
			thisValueList.addAll(s);
		}		
	}
	
	public void sort(String propName) {
		sort(propName, false);
	}
	
	public void sort(String propName, boolean bDesc) {
		ArrayList<String> thisValueList = getValueList(propName, true);
		if(bDesc) {			
			// Values sort as Strings, so numbers stored as text order by character: "10" comes
			// before "9".
			Collections.sort(thisValueList, Collections.reverseOrder());
		} else {
			Collections.sort(thisValueList);
		}
	}	

	public ArrayList<String> getValueList(String propertyName) {
		return getValueList(propertyName, false);
	}

	public ArrayList<String> getValueList(String propertyName, boolean bCreate) {
		if (hm.containsKey(propertyName)) {
			return hm.get(propertyName);
		} else {
			if (bCreate) {
				ArrayList<String> al = new ArrayList<String>();
				hm.put(propertyName, al);
				return al;
			} else
				return null;
		}
	}
	
	public void truncateValueList(String propertyName) {
		if (hm.containsKey(propertyName)) {
			hm.get(propertyName).clear();
		}
	}

	public Set<String> keySet() {
		return hm.keySet();
	}

	public Map<String, ArrayList<String>> asMap() {
		return hm;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Keys come out in HashMap order, one line per name as "name: v1, v2". Every key from
		// keySet has a list, so the inner loop never gets null.
		for(String key: keySet()) {
			sb.append(key + ": ");
			boolean bFirst=true;
			for(String val:getValueList(key)) {
				if(bFirst)
					bFirst=false;
				else 
					sb.append(", ");
				sb.append(val);
			}
			sb.append("\n");
		}
		return sb.toString();
	}	
}
