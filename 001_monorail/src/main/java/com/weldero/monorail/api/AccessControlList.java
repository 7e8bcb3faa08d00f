/*
 * Models an access control list as two flat maps with string values and stores it in MongoDB
 * collections. The list exposes ten fixed keys through get, keySet and entrySet, and each inner
 * Accessor exposes six; getBasicDBObject copies those entries into a document. write inserts a
 * tracking record into load, the list's own fields into dm_acl_sp, and one document per accessor
 * into dm_acl_rp, numbered by position. Adding accessors also raises summary flags from their
 * permit types, and those flags appear among the list's keys. put, putAll, remove and clear change
 * nothing, so state is altered only through the setters and accessor methods.
 */
package com.weldero.monorail.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AccessControlList  extends AbstractObject implements Map {

	//  Properties:
	private int aclClass = 3;
	private String description = "Created by EMA";
	/**
	 * Each boolean field here is emitted as "1" or "0" by get and entrySet.
	 */
	private boolean globallyManaged = false;
	private boolean accessRestrictions = false;
	private boolean requiredGroups = false;
	private boolean requiredGroupSet = false;
	private int partition = 0;
	private String objectName = null;
	private String ownerName = null;
	private boolean events = false;
	private boolean internal = false;
	
	/**
	 * Kept in insertion order; write numbers the accessors from -1 downward in this order.
	 */
	private ArrayList<Accessor> accessors = new ArrayList<Accessor>();
	
	/**
	 * One entry of the list, exposed as a map of six string-valued keys so getBasicDBObject can
	 * copy it straight into a document for the repeating collection.
	 */
	public class Accessor implements Map {

		private String accessorName = null;
		private int accessorPermit = 1;
		/**
		 * Constructors that take no extended permit leave it at 0, and every constructor leaves
		 * applicationPermit at its default.
		 */
		private int accessorXPermit = 0;
		private String applicationPermit = " ";
		private boolean group;
		private int permitType = 0;

		public Accessor(String accessorName, int accessorPermit, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setGroup(group);
		}

		public Accessor(String accessorName, int accessorPermit, int accessorXPermit, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermit);
			setGroup(group);
		}

		/**
		 * The comma-separated names are turned into the extended permit by
		 * setAccessorXPermit(String[]), which starts from a base of 3 rather than from the field's
		 * default of 0.
		 */
		public Accessor(String accessorName, int accessorPermit, String accessorXPermits, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermits.split(","));
			setGroup(group);
		}

		public Accessor(String accessorName, int accessorPermit, String[] accessorXPermits, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermits);
			setGroup(group);
		}

		public Accessor(String accessorName, int accessorPermit, int accessorXPermit, int permitType, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermit);
			setPermitType(permitType);
			setGroup(group);
		}

		public Accessor(String accessorName, int accessorPermit, String accessorXPermits, int permitType, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermits.split(","));
			setPermitType(permitType);
			setGroup(group);
		}

		public Accessor(String accessorName, int accessorPermit, String[] accessorXPermits, int permitType, boolean group) {
			setAccessorName(accessorName);
			setAccessorPermit(accessorPermit);
			setAccessorXPermit(accessorXPermits);
			setPermitType(permitType);
			setGroup(group);
		}

		public String getAccessorName() {
			return accessorName;
		}
		public void setAccessorName(String accessorName) {
			this.accessorName = accessorName;
		}
		public int getAccessorPermit() {
			return accessorPermit;
		}
		public void setAccessorPermit(int accessorPermit) {
			this.accessorPermit = accessorPermit;
		}
		public int getAccessorXPermit() {
			return accessorXPermit;
		}
		public void setAccessorXPermit(int accessorXPermit) {
			this.accessorXPermit = accessorXPermit;
		}
		/**
		 * Starts at 3 and adds or subtracts a fixed amount for each recognized name; unknown names
		 * are skipped and a repeated name counts again. Names must match exactly, so
		 * "CHANGE_OWNER, CHANGE_PERMIT" split on the comma yields " CHANGE_PERMIT" with a leading
		 * space, which is skipped. Example: {"CHANGE_OWNER","CHANGE_PERMIT"} gives 3 + 262144 +
		 * 131072 = 393219, and {"EXECUTE_PROC"} gives 2.
		 */
		public void setAccessorXPermit(String[] permitList) {
			int xPermit = 3;
			for (String thisPermit : permitList) {
				if (thisPermit.equals("CHANGE_FOLDER_LINKS")) {
					xPermit = xPermit + 1048576;
				} else if (thisPermit.equals("CHANGE_LOCATION")) {
					xPermit = xPermit - 2;
				} else if (thisPermit.equals("CHANGE_OWNER")) {
					xPermit = xPermit + 262144;
				} else if (thisPermit.equals("CHANGE_PERMIT")) {
					xPermit = xPermit + 131072;
				} else if (thisPermit.equals("CHANGE_STATE")) {
					xPermit = xPermit + 65536;
				} else if (thisPermit.equals("DELETE_OBJECT")) {
					xPermit = xPermit + 524288;
				} else if (thisPermit.equals("EXECUTE_PROC")) {
					xPermit = xPermit - 1;
				} 
			}
			// The result replaces any earlier value instead of combining with it.
			accessorXPermit = xPermit;
		}
		public String getApplicationPermit() {
			return applicationPermit;
		}
		public void setApplicationPermit(String applicationPermit) {
			this.applicationPermit = applicationPermit;
		}
		public boolean isGroup() {
			return group;
		}
		public void setGroup(boolean group) {
			this.group = group;
		}
		public int getPermitType() {
			return permitType;
		}
		public void setPermitType(int permitType) {
			this.permitType = permitType;
		}
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Accessor Name: " + getAccessorName());
			sb.append(", Permit Type: " + getPermitType());
			sb.append(", Accessor Permit: " + getAccessorPermit());
			sb.append(", Accessor XPermit: " + getAccessorXPermit());
			return sb.toString();
		}
		/**
		 * Compares name, permit, extended permit, permit type and application permit; the group
		 * flag is not compared.
		 */
		public boolean equals(Accessor cmp) {
			if (Objects.equals(accessorName, cmp.getAccessorName())
			&& accessorPermit == cmp.getAccessorPermit()
			&& accessorXPermit == cmp.getAccessorXPermit()
			&& permitType == cmp.getPermitType()
			&& Objects.equals(applicationPermit, cmp.getApplicationPermit()))
				return true;
			return false;
		}
		public void clear() {
		}
		public boolean containsKey(Object key) {
			// A non-String key throws ClassCastException, and a null key throws
			// NullPointerException at equals.
			String strKey = (String) key;
			return strKey.equals("r_accessor_name")
				||  strKey.equals("r_accessor_permit")
				||  strKey.equals("r_accessor_xpermit")
				||  strKey.equals("r_permit_type")
				||  strKey.equals("r_is_group")
				||  strKey.equals("r_application_permit");
		}
		public boolean containsValue(Object value) {
			return false;
		}
		/**
		 * Numbers are turned into decimal strings and the group flag into "1" or "0", so every
		 * value is a String or null.
		 */
		public Set entrySet() {
			Set entries = new HashSet();
			entries.add(new AbstractMap.SimpleEntry("r_accessor_name",accessorName));
			entries.add(new AbstractMap.SimpleEntry("r_accessor_permit",""+accessorPermit));
			entries.add(new AbstractMap.SimpleEntry("r_accessor_xpermit",""+accessorXPermit));
			entries.add(new AbstractMap.SimpleEntry("r_application_permit",applicationPermit));
			entries.add(new AbstractMap.SimpleEntry("r_is_group",getBooleanReturn(group)));
			entries.add(new AbstractMap.SimpleEntry("r_permit_type",""+permitType));
			return entries;
		}
		/**
		 * Returns the same string forms as entrySet; any other key gives null.
		 */
		public Object get(Object key) {
			String strKey = (String) key;
			if (strKey.equals("r_accessor_name")) {
				return accessorName;
			} else if (strKey.equals("r_accessor_permit")) {
				return ""+accessorPermit;
			} else if (strKey.equals("r_accessor_xpermit")) {
				return ""+accessorXPermit;
			} else if (strKey.equals("r_application_permit")) {
				return applicationPermit;
			} else if (strKey.equals("r_permit_type")) {
				return ""+permitType;
			} else if (strKey.equals("r_is_group")) {
				return getBooleanReturn(group);
			} else {
				return null;
			}
		}
		public boolean isEmpty() {
			return false;
		}
		public Set keySet() {
			Set entries = new HashSet();
			entries.add("r_accessor_name");
			entries.add("r_accessor_permit");
			entries.add("r_accessor_xpermit");
			entries.add("r_permit_type");
			entries.add("r_application_permit");
			entries.add("r_is_group");
			return entries;
		}
		public Object put(Object key, Object value) {
			return null;
		}
		public void putAll(Map m) {
		}
		public Object remove(Object key) {
			return null;
		}
		/**
		 * Matches the six keys listed by keySet and entrySet, whether or not their values are
		 * null.
		 */
		public int size() {
			return 6;
		}
		public Collection values() {
			return null;
		}
		/**
		 * putAll reads this accessor through entrySet, so the document holds the six string values
		 * produced there.
		 */
		public DBObject getBasicDBObject() {
			BasicDBObject dbo = new BasicDBObject();
			dbo.putAll(this);
			return dbo;
		}
	}

	/**
	 * The name and owner become object_name and owner_name, and write also stores them in the load
	 * record as acl_name and acl_domain.
	 */
	public AccessControlList(String name, String owner) {
		setObjectName(name);
		setOwnerName(owner);
	}
	
	protected AccessControlList(String name, String owner, String description) {
		setObjectName(name);
		setOwnerName(owner);
		setDescription(description);
	}
	
	public int getAclClass() {
		return aclClass;
	}

	public void setAclClass(int aclClass) {
		this.aclClass = aclClass;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isGloballyManaged() {
		return globallyManaged;
	}

	public void setGloballyManaged(boolean globallyManaged) {
		this.globallyManaged = globallyManaged;
	}

	public int getPartition() {
		return partition;
	}

	public void setPartition(int partition) {
		this.partition = partition;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public boolean isEvents() {
		return events;
	}

	public void setEvents(boolean events) {
		this.events = events;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}
	
	/**
	 * Flags are raised from the accessor's permit type before it is appended; changing that permit
	 * type afterwards does not update them.
	 */
	public void addAccessor(Accessor accessor) {
		updateInternalFlags(accessor);
		accessors.add(accessor);
	}

	public void addAccessor(String accessor, int permit, boolean isGroup) {
		addAccessor(new Accessor(accessor,permit,isGroup));
	}

	/**
	 * position must lie between 0 and the current count, or ArrayList.add throws
	 * IndexOutOfBoundsException; later accessors shift up one place, which changes their
	 * i_position on write.
	 */
	public void insertAccessor(Accessor accessor, int position) {
		updateInternalFlags(accessor);
		accessors.add(position,accessor);
	}
	
	/**
	 * Permit types 3, 4 and 5 set the access-restrictions flag, 6 sets required groups and 7 the
	 * required group set; other types change nothing. Flags are only set, never cleared, so
	 * removing accessors or replacing the list through setAccessors leaves them as they were.
	 */
	private void updateInternalFlags(Accessor accessor) {
		switch(accessor.getPermitType()) {
			case 3:
			case 4:
			case 5:
				accessRestrictions = true;
				break;
			case 6:
				requiredGroups = true;
				break;
			case 7:
				requiredGroupSet = true;
				break;
		}
	}
	
	public int indexOfAccessor(Accessor accessor) {
		return accessors.indexOf(accessor);
	}
	
	public void removeAccessor(Accessor accessor) {
		accessors.remove(accessor);
	}

	/**
	 * Throws IndexOutOfBoundsException when position is outside the list.
	 */
	public void removeAccessor(int position) {
		accessors.remove(position);
	}
	
	public void removeAllAccessors() {
		accessors.clear();
	}

	public boolean hasAccessor(Accessor accessor) {
		return accessors.contains(accessor);
	}

	/**
	 * Returns the live list, so accessors added to it directly do not pass through
	 * updateInternalFlags.
	 */
	public ArrayList<Accessor> getAccessors() {
		return accessors;
	}
	
	/**
	 * The given list is held as is, and its accessors do not pass through updateInternalFlags.
	 */
	public void setAccessors(ArrayList<Accessor> accessors) {
		this.accessors = accessors;
	}

	public boolean isAccessRestrictions() {
		return accessRestrictions;
	}
	
	public boolean isRequiredGroups() {
		return requiredGroups;
	}

	public boolean isRequiredGroupSet() {
		return requiredGroupSet;
	}

	public void clear() {
	}

	/**
	 * Same key rules as Accessor.containsKey: a non-String key or a null key fails with an
	 * exception.
	 */
	public boolean containsKey(Object key) {
		String strKey = (String) key;
		return strKey.equals("acl_class")
			|| strKey.equals("description")
			|| strKey.equals("globally_managed")
			|| strKey.equals("i_has_access_restrictions")
			|| strKey.equals("i_has_required_group_set")
			|| strKey.equals("i_has_required_groups")
			|| strKey.equals("r_is_internal")
			|| strKey.equals("r_has_events")
			|| strKey.equals("owner_name")
			|| strKey.equals("object_name");
	}

	public boolean containsValue(Object value) {
		return false;
	}

	public Set keySet() {
		Set entries = new HashSet();
		entries.add("acl_class");
		entries.add("description");
		entries.add("globally_managed");
		entries.add("i_has_access_restrictions");
		entries.add("i_has_required_group_set");
		entries.add("i_has_required_groups");
		entries.add("r_is_internal");
		entries.add("r_has_events");
		entries.add("owner_name");
		entries.add("object_name");
		return entries;
	}

	/**
	 * aclClass becomes a decimal string, so the default 3 gives "3"; booleans become "1" or "0";
	 * unknown keys give null.
	 */
	public Object get(Object key) {
		String strKey = (String) key;
		if (strKey.equals("acl_class")) {
			return ""+aclClass;
		} else if (strKey.equals("description")) {
			return description;
		} else if (strKey.equals("globally_managed")) {
			return getBooleanReturn(globallyManaged);
		} else if (strKey.equals("i_has_access_restrictions")) {
			return getBooleanReturn(accessRestrictions);
		} else if (strKey.equals("i_has_required_group_set")) {
			return getBooleanReturn(requiredGroupSet);
		} else if (strKey.equals("i_has_required_groups")) {
			return getBooleanReturn(requiredGroups);
		} else if (strKey.equals("r_is_internal")) {
			return getBooleanReturn(internal);
		} else if (strKey.equals("r_has_events")) {
			return getBooleanReturn(events);
		} else if (strKey.equals("owner_name")) {
			return ownerName;
		} else if (strKey.equals("object_name")) {
			return objectName;
		} else {
			return null;
		}
	}

	/**
	 * Encodes a flag as "1" or "0", the string form used for every boolean in both maps.
	 */
	private String getBooleanReturn(boolean bFlag) {
		if (bFlag) {
			return "1";
		}
		return "0";
	}
	
	
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Supplies the ten entries that getBasicDBObject copies; a new field must be added here as
	 * well as in keySet, get, containsKey and size.
	 */
	public Set entrySet() {
		Set entries = new HashSet();
		entries.add(new AbstractMap.SimpleEntry("acl_class",""+aclClass));
		entries.add(new AbstractMap.SimpleEntry("description",description));
		entries.add(new AbstractMap.SimpleEntry("globally_managed",getBooleanReturn(globallyManaged)));
		entries.add(new AbstractMap.SimpleEntry("i_has_access_restrictions",getBooleanReturn(accessRestrictions)));
		entries.add(new AbstractMap.SimpleEntry("i_has_required_group_set",getBooleanReturn(requiredGroupSet)));
		entries.add(new AbstractMap.SimpleEntry("i_has_required_groups",getBooleanReturn(requiredGroups)));
		entries.add(new AbstractMap.SimpleEntry("r_is_internal",getBooleanReturn(internal)));
		entries.add(new AbstractMap.SimpleEntry("r_has_events",getBooleanReturn(events)));
		entries.add(new AbstractMap.SimpleEntry("owner_name", ownerName));
		entries.add(new AbstractMap.SimpleEntry("object_name",objectName));
		return entries;
	}

	public Object put(Object key, Object value) {
		return null;
	}

	public void putAll(Map m) {
	}

	public Object remove(Object key) {
		return null;
	}

	/**
	 * Equals the number of keys in keySet and entrySet.
	 */
	public int size() {
		return 10;
	}

	public Collection values() {
		return null;
	}


	/**
	 * putAll reads entrySet, so the document receives the ten string or null values rather than
	 * the raw field types.
	 */
	public BasicDBObject getBasicDBObject() {
		
		BasicDBObject dbo = new BasicDBObject();
		dbo.putAll(this);
		return dbo;
	}
	
	/**
	 * Needs setDBConnection first, since the handle is only read here and the first insert fails
	 * with NullPointerException without it; the object id links all three kinds of records as
	 * objId or r_object_id. Each call inserts new documents, so writing twice stores everything
	 * again.
	 */
	public void write() {
		//  Write to the load table
		BasicDBObject idDbo = new BasicDBObject();
		// The load record tracks this list by id with status extracted and newObjId unassigned.
		idDbo.put("type","dm_acl");
		idDbo.put("objId",getObjectId());
		idDbo.put("status","extracted");
		idDbo.put("newObjId","unassigned");
		idDbo.put("acl_name",getObjectName());
		idDbo.put("acl_domain",getOwnerName());
		
		DB dbconn = getDBConnection();
		
		dbconn.getCollection("load").insert(idDbo);
		
		DBCollection aclSP = dbconn.getCollection("dm_acl_sp");
		DBCollection aclRP = dbconn.getCollection("dm_acl_rp");
		
		BasicDBObject spDbo = getBasicDBObject();
		// The single-valued document gets the object id and fixed i_vstamp and i_is_replica values
		// on top of the ten map entries.
		spDbo.put("r_object_id", getObjectId());
		spDbo.put("i_vstamp", "1");
		spDbo.put("i_is_replica", "0");
		
		aclSP.insert(spDbo);

		// Positions count down from -1: the first accessor gets -1, the second -2, the third -3.
		// Each is stored twice, as an int in __num_position and as a string in i_position.
		int i_position = -1;
		
		for(Accessor thisAccessor : getAccessors()) {
			DBObject rpDbo = thisAccessor.getBasicDBObject();
			rpDbo.put("r_object_id", getObjectId());
			rpDbo.put("__num_position", i_position);
			rpDbo.put("i_position", ""+i_position);
			i_position--;
			aclRP.insert(rpDbo);
		}
	
	}
	
	/**
	 * Returns a literal without reading fields, which AbstractObject requires because it calls
	 * this before these fields are initialized.
	 */
	@Override
	public String getDefaultType() {
		return "dm_acl";
	}	


}
