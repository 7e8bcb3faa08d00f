package com.weldero.monorail.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import com.mongodb.MongoClient;

/** Shared bits of the issue-6 tests: the stand-in servers' addresses and logins. */
class I6 {

	static final String SRC = "jdbc:postgresql://127.0.0.1:5432/repo_src";
	static final String TGT = "jdbc:postgresql://127.0.0.1:5432/repo_tgt";

	static Connection db(String url) throws Exception {
		return DriverManager.getConnection(url, "monorail", "monorail");
	}

	static MongoClient mongo() {
		return new MongoClient("127.0.0.1", 27017);
	}

	/** Runs sql with the given parameters on the database at url. */
	static void exec(String url, String sql, Object... params) throws Exception {
		try (Connection c = db(url); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/** A dm_server_config object in the source database, which getServerConfig() needs. */
	static void serverConfig() throws Exception {
		exec(SRC, "insert into dm_sysobject_s (r_object_id, object_name, r_object_type) values (?, 'i6 server', 'dm_server_config')"
				+ " on conflict do nothing", "3d00000600000001");
		exec(SRC, "insert into dm_server_config_s (r_object_id, r_server_version) values (?, '16.4.0000 Linux.Postgres')"
				+ " on conflict do nothing", "3d00000600000001");
	}

	static String[] mongoArgs(String db) {
		return new String[] { "-mh", "127.0.0.1", "-mp", "27017", "-md", db, "-mu", "monorail", "-mpw", "monorail" };
	}

	static String[] jdbcArgs() {
		return new String[] { "-sd", "org.postgresql.Driver", "-sc", SRC, "-su", "monorail", "-sp", "monorail",
				"-td", "org.postgresql.Driver", "-tc", TGT, "-tu", "monorail", "-tp", "monorail" };
	}

	static String[] concat(String[]... parts) {
		java.util.List<String> all = new java.util.ArrayList<String>();
		for (String[] p : parts)
			all.addAll(java.util.Arrays.asList(p));
		return all.toArray(new String[0]);
	}
}
