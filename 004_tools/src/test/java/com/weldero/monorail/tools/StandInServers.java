package com.weldero.monorail.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import com.mongodb.MongoClient;

/** Shared bits of the repository tools' tests: the stand-in servers' addresses and logins. */
class StandInServers {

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

	/** Runs a script of the test resources (statements without parameters) on the database at url. */
	static void script(String url, String resource) throws Exception {
		try (Connection c = db(url); java.sql.Statement st = c.createStatement();
				java.io.InputStream in = StandInServers.class.getResourceAsStream(resource)) {
			st.execute(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	/** A dm_server_config object in the source database, which getServerConfig() needs. */
	static void serverConfig() throws Exception {
		exec(SRC, "insert into dm_sysobject_s (r_object_id, object_name, r_object_type) values (?, 'i6 server', 'dm_server_config')"
				+ " on conflict do nothing", "3d00000600000001");
		exec(SRC, "insert into dm_server_config_s (r_object_id, r_server_version) values (?, '16.4.0000 Linux.Postgres')"
				+ " on conflict do nothing", "3d00000600000001");
	}

	/** Collects what the named logger logs (INFO and up) while the returned list is in use. */
	static java.util.List<String> log(String loggerName) {
		java.util.List<String> lines = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
		org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger(loggerName);
		org.apache.logging.log4j.core.appender.AbstractAppender appender = new org.apache.logging.log4j.core.appender.AbstractAppender(
				"i6-" + loggerName + System.nanoTime(), null, null, true, null) {
			public void append(org.apache.logging.log4j.core.LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		logger.addAppender(appender);
		org.apache.logging.log4j.core.config.Configurator.setLevel(loggerName, org.apache.logging.log4j.Level.INFO);
		return lines;
	}

	static String[] mongoArgs(String db) {
		return new String[] { "-mh", "127.0.0.1", "-mp", "27017", "-md", db, "-mu", "monorail", "-mpw", "monorail" };
	}

	static String[] jdbcArgs() {
		return new String[] { "-sd", "org.postgresql.Driver", "-sc", SRC, "-su", "monorail", "-sp", "monorail",
				"-td", "org.postgresql.Driver", "-tc", TGT, "-tu", "monorail", "-tp", "monorail" };
	}

	/** Points the client stand-in at a copy of its settings with extra entries, until restore(). */
	static String settings(String... keyValues) throws Exception {
		String settings = System.getProperty("dfc.stub.properties");
		java.util.Properties props = new java.util.Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(settings)) {
			props.load(in);
		}
		props.setProperty("content.dir", java.nio.file.Path.of(settings).getParent().resolve(props.getProperty("content.dir")).toString());
		for (int i = 0; i < keyValues.length; i += 2)
			props.setProperty(keyValues[i], keyValues[i + 1]);
		java.io.File file = java.io.File.createTempFile("i6dfc", ".properties");
		file.deleteOnExit();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			props.store(out, null);
		}
		System.setProperty("dfc.stub.properties", file.getPath());
		return settings;
	}

	static String[] concat(String[]... parts) {
		java.util.List<String> all = new java.util.ArrayList<String>();
		for (String[] p : parts)
			all.addAll(java.util.Arrays.asList(p));
		return all.toArray(new String[0]);
	}
}
