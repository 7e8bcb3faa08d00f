package com.weldero.monorail.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.weldero.monorail.api.util.EncryptionUtils;

/**
 * Writes extracted rows into the target repository database as objects of a type: each single row
 * across the _s tables of the type's hierarchy (each column to the table that holds it) with its
 * dmi_object_type entry (an existing entry takes the new type), each repeating row into the _r tables. Nothing is committed before commit().
 */
public class IngestionEngine {

	private static final Logger lgr = LogManager.getLogger(IngestionEngine.class);

	private final Connection conn;
	private final String tablePrefix;
	/** The columns of each table, by name, with their SQL types. */
	private final Map<String, Map<String, Integer>> tableColumns = new HashMap<String, Map<String, Integer>>();

	public IngestionEngine(EngineParameters params) throws Exception {
		Class.forName(params.getJdbcDriver());
		conn = DriverManager.getConnection(params.getJdbcConnStr(), params.getJdbcUserName(),
				EncryptionUtils.decryptPassword(params.getJdbcPassword()));
		conn.setAutoCommit(false);
		tablePrefix = params.getTablePrefix() == null ? "" : params.getTablePrefix();
	}

	/**
	 * @param type       the type the rows become
	 * @param rows       column values by name; a single row carries newObjectType (its r_object_type)
	 *                   and newObjectTypeNumber (its dmi_object_type.i_type)
	 * @param repeating  true for the rows of the _r tables
	 * @param doneSignal counted down when the rows are written, if given
	 */
	public void ingest(String type, ArrayList<Map<String, String>> rows, boolean repeating, CountDownLatch doneSignal)
			throws Exception {
		try {
			for (String t : getHierarchy(type)) {
				String table = tablePrefix + t + (repeating ? "_r" : "_s");
				Map<String, Integer> columns = getColumns(table);
				for (Map<String, String> row : rows) {
					Map<String, Object> values = new LinkedHashMap<String, Object>();
					boolean hasOwnValue = false;
					for (String col : columns.keySet()) {
						Object value = col.equals("r_object_type") && row.containsKey("newObjectType") ? row.get("newObjectType") : row.get(col);
						if (value != null || row.containsKey(col)) {
							values.put(col, value);
							hasOwnValue |= value != null && !col.equals("r_object_id") && !col.equals("i_position");
						}
					}
					if (!values.isEmpty() && (!repeating || hasOwnValue))
						insert(table, columns, values);
				}
			}
			if (!repeating) {
				// An object's existing entry takes the new type; an object without one gets one.
				try (PreparedStatement upd = conn.prepareStatement("UPDATE " + tablePrefix + "dmi_object_type SET i_type = ? WHERE r_object_id = ?");
						PreparedStatement ins = conn.prepareStatement("INSERT INTO " + tablePrefix + "dmi_object_type (i_type, r_object_id) VALUES (?, ?)")) {
					for (Map<String, String> row : rows) {
						for (PreparedStatement ps : new PreparedStatement[] { upd, ins }) {
							ps.setInt(1, Integer.parseInt(String.valueOf(row.get("newObjectTypeNumber")).trim()));
							ps.setString(2, String.valueOf(row.get("r_object_id")));
							if (ps.executeUpdate() > 0)
								break;
						}
					}
				}
			}
			lgr.info("Ingested " + rows.size() + (repeating ? " repeating" : " single") + " row(s) of type " + type);
		} finally {
			if (doneSignal != null)
				doneSignal.countDown();
		}
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	/** The type and its super types from dm_type_s, root first. */
	private List<String> getHierarchy(String type) throws SQLException {
		List<String> hierarchy = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT super_name FROM " + tablePrefix + "dm_type_s WHERE name = ?")) {
			for (String t = type; t != null && !t.trim().isEmpty();) {
				hierarchy.add(0, t);
				ps.setString(1, t);
				try (ResultSet rs = ps.executeQuery()) {
					t = rs.next() ? rs.getString(1) : null;
				}
			}
		}
		return hierarchy;
	}

	private Map<String, Integer> getColumns(String table) throws SQLException {
		Map<String, Integer> columns = tableColumns.get(table);
		if (columns == null) {
			columns = new LinkedHashMap<String, Integer>();
			try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
				while (rs.next())
					columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("DATA_TYPE"));
			}
			tableColumns.put(table, columns);
		}
		return columns;
	}

	private void insert(String table, Map<String, Integer> columns, Map<String, Object> values) throws Exception {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String col : values.keySet()) {
			names.append(names.length() == 0 ? "" : ", ").append(col);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")")) {
			int ix = 1;
			for (Map.Entry<String, Object> e : values.entrySet())
				bind(ps, ix++, columns.get(e.getKey()), e.getValue());
			ps.executeUpdate();
		}
	}

	/** Extracted values are text; timestamps are written as yyyy/MM/dd HH:mm:ss. */
	private void bind(PreparedStatement ps, int ix, int sqlType, Object value) throws Exception {
		String text = value == null ? null : String.valueOf(value).trim();
		if (text == null || (text.isEmpty() && sqlType != Types.VARCHAR && sqlType != Types.CHAR)) {
			ps.setNull(ix, sqlType);
		} else if (sqlType == Types.TIMESTAMP || sqlType == Types.DATE) {
			ps.setTimestamp(ix, new Timestamp(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(text).getTime()));
		} else if (sqlType == Types.BIT || sqlType == Types.BOOLEAN) {
			ps.setBoolean(ix, text.equals("1") || text.equalsIgnoreCase("t") || text.equalsIgnoreCase("true"));
		} else if (sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.BIGINT) {
			ps.setLong(ix, (long) Double.parseDouble(text));
		} else if (sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
			ps.setDouble(ix, Double.parseDouble(text));
		} else {
			ps.setString(ix, String.valueOf(value));
		}
	}
}
