package com.weldero.monorail.api.compare;

import com.weldero.monorail.api.AbstractObject;
import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.Folder;
import com.weldero.monorail.api.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

/**
 * The result of a compare is the mods collection which states what properties were modified, deleted or added
 * between the two objects
 */
public class CompareResult {

	/**
	 * Holds one entry per differing property, in the order found.
	 */
	ArrayList<PropertyModification> mods;

	/**
	 * Nothing is compared here, so the result always reports no modifications. The Folder
	 * constructor behaves the same way.
	 */
	public CompareResult(AbstractObject sourceObject, AbstractObject targetObject) {
		mods= new ArrayList<PropertyModification>();

	}
	
	
	public CompareResult(Document sourceDoc, Document targetDoc) {
		mods= new ArrayList<PropertyModification>();
		compare("object_id", sourceDoc.getObjectId(), targetDoc.getObjectId());
		compare("object_type", sourceDoc.getObjectType(), targetDoc.getObjectType());
		compare("antecedent_id", sourceDoc.getAntecedentId(), targetDoc.getAntecedentId());
		compare("chronicle_id", sourceDoc.getChronicleId(), targetDoc.getChronicleId());
		// Single and repeating maps are compared separately. A property that moved between them
		// shows as Deleted in one comparison and Added in the other.
		compare(sourceDoc.getSingleAttributeSet().asMap(), targetDoc.getSingleAttributeSet().asMap());
		compare(sourceDoc.getRepeatingAttributeSet().asMap(), targetDoc.getRepeatingAttributeSet().asMap());
	}

	public CompareResult(Folder sourceFolder, Folder targetFolder) {
		mods= new ArrayList<PropertyModification>();
	}

	public CompareResult(Group sourceGroup, Group targetGroup) {
		mods= new ArrayList<PropertyModification>();

		compare("alias_set_id", sourceGroup.getAliasSetId(), targetGroup.getAliasSetId());
		compare("default_type", sourceGroup.getDefaultType(), targetGroup.getDefaultType());
		compare("description", sourceGroup.getDescription(), targetGroup.getDescription());
		compare("group_address", sourceGroup.getGroupAddress(), targetGroup.getGroupAddress());
		compare("group_admin", sourceGroup.getGroupAdmin(), targetGroup.getGroupAdmin());
		compare("group_class", sourceGroup.getGroupClass(), targetGroup.getGroupClass());
		compare("group_directory_id", sourceGroup.getGroupDirectoryId(), targetGroup.getGroupDirectoryId());
		compare("group_display_name", sourceGroup.getGroupDisplayName(), targetGroup.getGroupDisplayName());
		compare("group_global_unique_id", sourceGroup.getGroupGlobalUniqueId(), targetGroup.getGroupGlobalUniqueId());
		compare("group_name", sourceGroup.getGroupName(), targetGroup.getGroupName());
		compare("group_native_room_id", sourceGroup.getGroupNativeRoomId(), targetGroup.getGroupNativeRoomId());
		compare("group_source", sourceGroup.getGroupSource(), targetGroup.getGroupSource());
		compare("object_id", sourceGroup.getObjectId(), targetGroup.getObjectId());
		compare("object_type", sourceGroup.getObjectType(), targetGroup.getObjectType());
		compare("owner_name", sourceGroup.getOwnerName(), targetGroup.getOwnerName());
		compare("sub_group_names", sourceGroup.getSubGroupNames(), targetGroup.getSubGroupNames());
		compare("user_names", sourceGroup.getUserNames(), targetGroup.getUserNames());
		compare("user_object_id", sourceGroup.getUserObjectId(), targetGroup.getUserObjectId());

	}

	/**
	 * A null source with a non-null target is Added. A non-null source with a null target is
	 * Deleted and carries no values. Two nulls or equal strings add nothing. No date normalisation
	 * happens here.
	 */
	private void compare(String pn, String s, String t) {
		if (s == null) {
			if (t != null) {
				mods.add(new PropertyModification(pn, PropertyModification.ADDED, s, t));
			} else {
				// Ignore null to null
			} 
		} else {
			if (t == null) {
				mods.add(new PropertyModification(pn, PropertyModification.DELETED));
			} else {
				if (!s.equals(t)) {
					mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, s, t));
				} else {
					// Ignore both matched
				}
			}
		}
	}
	

	
	/**
	 * 
	 * @param s The map representing the source system to be compared
	 * @param t The map representing the target system to be compared
	 */
	@SuppressWarnings("unchecked")
	private void compare(Map<String, ?> s, Map<String, ?> t) {
		// Generate a list of properties to compare by adding all first level properties in the source and target
		HashSet<String> propsToCompare = new HashSet<String>();
		for(String oKeyName:s.keySet()) {
			propsToCompare.add(oKeyName);
		}
		for(String keyName:t.keySet()) {
			propsToCompare.add(keyName);
		}
		// iterate the properties
		for (String pn:propsToCompare) {
			// The object for old and new value as string or array list
			Object so = s.get(pn);
			Object to = t.get(pn);

			// containsKey tells a missing key apart from a key mapped to null. A key present in
			// both maps falls through to the type checks below.
			if (s.containsKey(pn) && ! t.containsKey(pn)) {
				mods.add(new PropertyModification(pn, PropertyModification.DELETED, so, to));
			} else if (! s.containsKey(pn) && t.containsKey(pn)) {
				mods.add(new PropertyModification(pn, PropertyModification.ADDED, so, to));						
			} else {
				
				if (so instanceof String) {
					if(to instanceof String) {
						// both are String.  Remove date formatting changes and compare
						if(!compareStrings((String)so, (String)to)) {
							mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, so, to));
						}
					} else if(to instanceof ArrayList) {
						mods.add(new PropertyModification(pn, PropertyModification.SINGLE_TO_REPEATING, so, to));	
					} else if (to==null) {
						mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, so, to));
					} else {
						System.out.println("Error comparing property name: " + pn);
					}
				} else if (so instanceof ArrayList) {
					if (to==null) {
						mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, so, to));
					} else if (to instanceof ArrayList) {
						compare(pn, (ArrayList<String>) so, (ArrayList<String>) to);	
					} else if (to instanceof String) {
						mods.add(new PropertyModification(pn, PropertyModification.REPEATING_TO_SINGLE, so, to));
					} else {
						System.out.println("Error comparing property name: " + pn);
					}
				} else if (to instanceof String){
					if(! " ".equals( (String) to))
						mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, so, to));
					
				} else if (to instanceof ArrayList) {
					mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, so, to));
				}
					
			}
		}
	}
	
	/**
	 * Compare two strings.  Before comparison, remove date formatting from strings in the 
	 * likely data format.
	 * 
	 * @param so String object for old value
	 * @param to String object for new value
	 * @return true if strings are the same
	 */
	private boolean compareStrings(String so, String to) {
		// Both sides are normalised, so "1234/56/78 90:12:34" equals "1234-56-78 90:12:34".
		so = removeDateFormatting(so);
		to = removeDateFormatting(to);
		return so.equals(to);
	}
	
	/**
	 * Look for the most likely format for a date attribute and remove the non-numeric chars from it.
	 * 
	 * @param so String date to have the special formatting removed
	 * @return String with special formatting removed if the string length is standard
	 */
	private String removeDateFormatting(String so) {
		if(so == null)
			return so;
		
		// Only lengths 19 to 21 are considered. Characters after index 18 are dropped, so a
		// trailing ".5" does not affect the result.
		if(so.length() < 19 || so.length() > 21)
			return so;
		
		// Assume standard yyyy/mm/dd hh:mm:ss
		if(so.charAt(4) != so.charAt(7) ||
				so.charAt(10) != ' ' ||
				so.charAt(13) != so.charAt(16)	) {
			return so;
		}
		
		// For example, "1234/56/78 90:12:34" becomes "12345678901234".
		return so.substring(0,4) + so.substring(5,7) + so.substring(8,10)
				+ so.substring(11,13) + so.substring(14,16) + so.substring(17,19);
	}
	
	private void compare(String pn, ArrayList<String> s, ArrayList<String> t) {
		if (s == null) {
			if (t != null) {
				mods.add(new PropertyModification(pn, PropertyModification.ADDED, s, t));
			} else{
				// Ignore both null
			}
		} else {
			if (t == null) {
				mods.add(new PropertyModification(pn, PropertyModification.DELETED));
			} else {
				// A null result means the lists match when order is ignored.
				String arrayDiff = compareArrayLists(s, t);

				if (arrayDiff != null) {
					mods.add(new PropertyModification(pn, PropertyModification.MODIFIED, arrayDiff));
				} else {
					// Ignore no difference in repeating properties
				}
			}

		}
	}
	
	
	private String compareArrayLists(ArrayList<String> s, ArrayList<String> t) {
		return compareArrayLists(s,t,false);
	}
	
	/**
	 * @param s - set A
	 * @param t - set B
	 * @param checkOrder
	 *   	false - the order of the items is ignored
	 *      true - a different order counts as a difference
	 * @return a description of the removed and added items, or null if the lists match
	 */
	@SuppressWarnings("unchecked")
	private String compareArrayLists(ArrayList<String> s, ArrayList<String> t, boolean checkOrder) {
		boolean bSame = true;
		String message=null;

		// First check the same count
		if(s.size() != t.size()) {
			bSame=false;
		} else {
			if(checkOrder) {
				for(int ix=0; ix<s.size(); ix++) {
					if(!s.get(ix).equals(t.get(ix))) {
						bSame=false;
					}
				}
			} else {
				for(String item : s) {
					if(Collections.frequency(s, item) != Collections.frequency(t, item))
						bSame=false;
				}
			}
		}
		
		if(!bSame) {
			// Clones are used so that removeAll leaves the compared attribute lists untouched.
			// removeAll drops every occurrence: s=[a, b] and t=[b, c] give " Removed: [a] Added:
			// [c]".
			ArrayList<String> removed=(ArrayList<String>) s.clone();
			removed.removeAll(t);
			ArrayList<String> added=(ArrayList<String>) t.clone();
			added.removeAll(s);
			
			StringBuffer sb = new StringBuffer();
			if(removed.size() > 0) {
				sb.append(" Removed: " + removed);
			}
			if(added.size() > 0) {
				sb.append(" Added: " + added);
			}
			
			// If both remainders are empty, the message is "" rather than null.
			message=sb.toString();
		}
		
		return message;
	}
	
	
	
	@Override
	public String toString() {
		if(mods.size() == 0)
			return "No modifications!";
		
		StringBuffer sb = new StringBuffer();
		sb.append("Modifcations:\n");
		for(PropertyModification pm: mods) {
			sb.append(pm + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @param other the other Comparison Result, this one is the expected one
	 * @return true if those two are exactly the same.
	 */
	public boolean equals(CompareResult other) {
		// Check the mod set size
		if(mods.size() != other.mods.size())
			return false;
		
		// Check each and every property in mods
		ArrayList<String> thisNameList = getModPropertyNames();
		ArrayList<String> otherNameList = other.getModPropertyNames();
		
		for(String thisName: thisNameList) {
			// Each name is matched only through its first modification, and
			// PropertyModification.equals compares toString text. This method takes CompareResult
			// rather than Object, so it does not override Object.equals.
			if (getModForPropertyName(thisName).equals(other.getModForPropertyName(thisName))) {
				// Nothing
			} else {
				return false;
			}
		}
		return true;
	}
	
	
	/** 
	 * @param other the other Comparison Result, this one is the expected one
	 * @return the differences between this and other
	 */
	public String check(CompareResult other) {
		StringBuffer s = new StringBuffer();
		
		ArrayList<String> thisNameList = getModPropertyNames();
		// getModPropertyNames builds a fresh list, so removing names from it does not touch other.
		ArrayList<String> otherNameList = other.getModPropertyNames();
		
		for(String thisName: thisNameList) {
			PropertyModification first = getModForPropertyName(thisName);
			PropertyModification second = other.getModForPropertyName(thisName);
			
			if (second == null) {
				// The property is in this but not other
				s.append("Property '" + thisName + "' is not marked as modified in second comparison\n");
			} else {
				if (first.equals(second)) {
					// Nothing
				} else {
					s.append("Property '" + thisName + "' modificatioins do not match:\n");
					s.append("  First: " + first.toString() + "\n");
					s.append("  Second: " + second.toString() + "\n");
					
				}
				// Removing matched names leaves only the names unique to other for the final loop.
				otherNameList.remove(thisName);
			}
		}
		
		for(String otherName: otherNameList) {
			s.append("Property '" + otherName + "' is not marked as modified in first comparison\n");
		}
		
		if(s.length() == 0) {
			s.append("Comparisons are a full match\n");
		}

		return s.toString();
	}
	
	/**
	 * @return the mods
	 */
	public ArrayList<PropertyModification> getMods() {
		return mods;
	}
	
	/**
	 * Searches linearly and returns the first entry with this name, or null if there is none.
	 */
	public PropertyModification getModForPropertyName(String pname) {
		for(PropertyModification pm: mods) {
			if(pname.equals(pm.getPropertyName()))
				return pm;
		}
		return null;
	}
	
	public ArrayList<String> getModPropertyNames() {
		ArrayList<String> pnames = new ArrayList<String>();
		for(PropertyModification pm: mods) {
			pnames.add(pm.getPropertyName());
		}
		return pnames;
	}
}
