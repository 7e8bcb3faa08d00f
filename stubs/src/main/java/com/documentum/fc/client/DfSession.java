/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.documentum.fc.common.DfAttr;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;

/**
 * A session on one docbase: objects are read from the <type>_sp / <type>_rp views of the repository
 * database, types from dm_type_s / dm_type_r, content from files named by object id in contentDir.
 */
class DfSession implements IDfSession {

	private final String docbase;
	private final Connection conn;
	final String contentDir;
	IDfSessionManager manager;

	DfSession(String docbase, Connection conn, String contentDir) {
		this.docbase = docbase;
		this.conn = conn;
		this.contentDir = contentDir;
	}

	public String getDocbaseName() {
		return docbase;
	}

	DfCollection query(String sql) throws DfException {
		try {
			Statement stmt = conn.createStatement();
			return new DfCollection(stmt, stmt.execute(sql) ? stmt.getResultSet() : null);
		} catch (SQLException e) {
			throw new DfException("[DM_QUERY_E_SYNTAX] " + e.getMessage(), e);
		}
	}

	/** The rows of a query with one id parameter, each a map of lower-case column names to values. */
	List<Map<String, Object>> rows(String sql, String id, List<IDfAttr> attrs, boolean repeating) throws DfException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			if (attrs != null) {
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String name = md.getColumnLabel(i).toLowerCase();
					if (!repeating || !(name.equals("r_object_id") || name.equals("i_position")))
						attrs.add(new DfAttr(name, DfCollection.dataType(md.getColumnType(i)), md.getPrecision(i), repeating));
				}
			}
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	private String single(String sql, String param) throws DfException {
		List<Map<String, Object>> rows = rows(sql, param, null, false);
		return rows.isEmpty() ? null : String.valueOf(rows.get(0).values().iterator().next());
	}

	public IDfType getType(String typeName) throws DfException {
		List<Map<String, Object>> rows = rows("select s.*, i.i_type from dm_type_s s left join dmi_type_info_s i on i.r_type_name = s.name"
				+ " where s.name = ?", typeName, null, false);
		if (rows.isEmpty())
			return null;
		List<IDfAttr> typeAttrs = new ArrayList<IDfAttr>();
		for (Map<String, Object> r : rows("select attr_name, attr_type, attr_length, attr_repeating from dm_type_r"
				+ " where r_object_id = ? order by i_position desc", (String) rows.get(0).get("r_object_id"), null, false))
			typeAttrs.add(new DfAttr((String) r.get("attr_name"), ((Number) r.get("attr_type")).intValue(),
					((Number) r.get("attr_length")).intValue(), Boolean.TRUE.equals(r.get("attr_repeating"))));
		return new DfType(this, rows.get(0), typeAttrs);
	}

	/**
	 * Ids are resolved only through dm_sysobject_s here, so an existing object that is not a
	 * sysobject, such as a type or user, fails with DM_API_E_EXIST, while DFC's getObject loads
	 * any persistent object by id.
	 */
	public IDfPersistentObject getObject(IDfId id) throws DfException {
		String type = single("select r_object_type from dm_sysobject_s where r_object_id = ?", id.getId());
		if (type == null)
			throw new DfException("[DM_API_E_EXIST] Object " + id.getId() + " does not exist");
		return load(type, id.getId());
	}

	DfPersistentObject load(String type, String id) throws DfException {
		List<IDfAttr> attrs = new ArrayList<IDfAttr>();
		List<Map<String, Object>> single = rows("select * from " + type + "_sp where r_object_id = ?", id, attrs, false);
		if (single.isEmpty())
			throw new DfException("[DM_API_E_EXIST] Object " + id + " does not exist");
		List<Map<String, Object>> repeating = rows("select * from " + type + "_rp where r_object_id = ? order by i_position desc",
				id, attrs, true);
		return new DfPersistentObject(this, single.get(0), repeating, attrs);
	}

	public IDfPersistentObject getObjectByPath(String path) throws DfException {
		String id = single("select r_object_id from dm_folder_r where r_folder_path = ?", path);
		if (id == null) {
			int slash = path.lastIndexOf('/');
			String parent = slash > 0 ? single("select r_object_id from dm_folder_r where r_folder_path = ?",
					path.substring(0, slash)) : null;
			if (parent == null)
				return null;
			List<Map<String, Object>> rows = rows("select s.r_object_id from dm_sysobject_s s join dm_sysobject_r r"
					+ " on r.r_object_id = s.r_object_id where r.i_folder_id = ? and s.object_name = '"
					+ path.substring(slash + 1).replace("'", "''") + "'", parent, null, false);
			if (rows.isEmpty())
				return null;
			id = (String) rows.get(0).get("r_object_id");
		}
		return getObject(new com.documentum.fc.common.DfId(id));
	}

	/**
	 * The first row of dm_server_config_s is loaded, in whatever order the database returns it,
	 * rather than the configuration of the particular server the session is connected to.
	 */
	public IDfPersistentObject getServerConfig() throws DfException {
		try (Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("select r_object_id from dm_server_config_s");
			if (!rs.next())
				throw new DfException("No dm_server_config object");
			return load("dm_server_config", rs.getString(1));
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}

	/**
	 * Only NEXT_ID_LIST (TAG, HOW_MANY): reserves HOW_MANY numbers from the tag's counter in dmi_next_id_s
	 * and gives one row per id (next_id): the tag, the docbase id of dm_docbase_config and the number.
	 */
	public IDfCollection apply(String objId, String functionName, IDfList args, IDfList dataTypes, IDfList values) throws DfException {
		if (!"NEXT_ID_LIST".equalsIgnoreCase(functionName))
			throw new DfException("[DM_API_E_BADFUNC] The stand-in client does not apply " + functionName);
		int tag = 0, howMany = 1;
		for (int i = 0; i < args.getCount(); i++) {
			if ("TAG".equalsIgnoreCase(args.getString(i)))
				tag = Integer.parseInt(values.getString(i));
			else if ("HOW_MANY".equalsIgnoreCase(args.getString(i)))
				howMany = Integer.parseInt(values.getString(i));
		}
		try {
			PreparedStatement ps = conn.prepareStatement("with c as (insert into dmi_next_id_s (tag, last_no) values (?, ?)"
					+ " on conflict (tag) do update set last_no = dmi_next_id_s.last_no + excluded.last_no returning last_no)"
					+ " select lpad(to_hex(?), 2, '0') || lpad(to_hex(coalesce((select max(r_docbase_id) from dm_docbase_config_s), 0)), 6, '0')"
					+ " || lpad(to_hex(n), 8, '0') as next_id from c, generate_series(c.last_no - ? + 1, c.last_no) n order by n");
			ps.setInt(1, tag);
			ps.setLong(2, howMany);
			ps.setInt(3, tag);
			ps.setLong(4, howMany);
			return new DfCollection(ps, ps.executeQuery());
		} catch (SQLException e) {
			throw new DfException("[DM_API_E_APPLY] " + e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		try {
			return !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public IDfSessionManager getSessionManager() {
		return manager;
	}

	public void disconnect() throws DfException {
		try {
			conn.close();
		} catch (SQLException e) {
			throw new DfException(e.getMessage(), e);
		}
	}
}
