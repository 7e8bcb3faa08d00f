/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfTime;

/** One object as read: its single values, its repeating rows and its attributes. */
class DfPersistentObject implements IDfFolder {

	final DfSession session;
	Map<String, Object> single;
	List<Map<String, Object>> repeating;
	List<IDfAttr> attrs;
	private String newContent;

	DfPersistentObject(DfSession session, Map<String, Object> single, List<Map<String, Object>> repeating, List<IDfAttr> attrs) {
		this.session = session;
		this.single = single;
		this.repeating = repeating;
		this.attrs = attrs;
	}

	public IDfId getObjectId() {
		return new DfId(getString("r_object_id"));
	}

	public int getAttrCount() {
		return attrs.size();
	}

	public IDfAttr getAttr(int index) {
		return attrs.get(index);
	}

	/** A repeating attribute gives its first value; a missing or null value gives "". */
	public String getString(String attrName) {
		String name = attrName.toLowerCase();
		Object value = single.containsKey(name) ? single.get(name) : (getValueCount(name) > 0 ? repeating.get(0).get(name) : null);
		return value == null ? "" : String.valueOf(value);
	}

	public int getInt(String attrName) {
		String value = getString(attrName);
		return value.isEmpty() ? 0 : (int) Double.parseDouble(value);
	}

	public int getValueCount(String attrName) {
		String name = attrName.toLowerCase();
		if (single.containsKey(name))
			return 1;
		int count = 0;
		for (Map<String, Object> row : repeating)
			if (row.get(name) != null)
				count++;
		return count;
	}

	public String getRepeatingString(String attrName, int index) {
		Object value = repeating.get(index).get(attrName.toLowerCase());
		return value == null ? "" : String.valueOf(value);
	}

	public String getTypeName() {
		return getString("r_object_type");
	}

	public IDfType getType() throws DfException {
		return session.getType(getTypeName());
	}

	public IDfTime getModifyDate() {
		final Object value = single.get("r_modify_date");
		return new IDfTime() {
			public Date getDate() {
				return (Date) value;
			}
		};
	}

	public String getObjectName() {
		return getString("object_name");
	}

	private Path contentPath() {
		return Paths.get(session.contentDir, getString("r_object_id"));
	}

	/** Copies the content to path (an empty path gives a temporary file) and returns that path. */
	public String getFile(String path) throws DfException {
		try {
			Path target = (path == null || path.isEmpty()) ? Files.createTempFile(getString("r_object_id"), ".dat") : Paths.get(path);
			if (target.getParent() != null)
				Files.createDirectories(target.getParent());
			Files.copy(contentPath(), target, StandardCopyOption.REPLACE_EXISTING);
			return target.toString();
		} catch (Exception e) {
			throw new DfException("[DM_SYSOBJECT_E_CANT_GET_FILE] " + e, e);
		}
	}

	public void setFile(String path) throws DfException {
		if (!new File(path).isFile())
			throw new DfException("[DM_SYSOBJECT_E_CANT_ACCESS_FILE] " + path);
		newContent = path;
	}

	public void fetch(String typeNameIgnored) throws DfException {
		DfPersistentObject fresh = session.load(getTypeName(), getString("r_object_id"));
		single = fresh.single;
		repeating = fresh.repeating;
		attrs = fresh.attrs;
	}

	/** Stores the content given by setFile. */
	public void save() throws DfException {
		if (newContent == null)
			return;
		try {
			Files.createDirectories(contentPath().getParent());
			Files.copy(Paths.get(newContent), contentPath(), StandardCopyOption.REPLACE_EXISTING);
			newContent = null;
		} catch (Exception e) {
			throw new DfException("[DM_SYSOBJECT_E_CANT_SAVE] " + e, e);
		}
	}

	public IDfCollection getContents(String attrNames) throws DfException {
		return session.query("select " + attrNames + " from dm_sysobject_r where i_folder_id = '"
				+ getString("r_object_id").replace("'", "''") + "'");
	}
}
