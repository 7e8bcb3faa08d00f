/*
 * Helpers that the DFC hash tests share: setUp puts one document row into both PostgreSQL
 * repositories and rewrites the DFC properties so each repository reads content from its own
 * folder. args builds the common command line. setUp must run before the tool, and callers must
 * restore the properties path it returns, because it changes a JVM-wide system property.
 */
package com.weldero.monorail.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

/** Shared bits of the DFC hash tools' tests: a document in both repositories, each with its own content folder. */
class DfcTestDocument {

	static final String DOC = "0900000600000105";

	/** Makes DOC in repo_src and repo_tgt and points the client stand-in at src and tgt for their content. */
	static String setUp(Path src, Path tgt) throws Exception {
		// The "on conflict do nothing" clause lets repeated runs reuse rows already present
		// instead of failing on the key.
		for (String db : new String[] { "repo_src", "repo_tgt" })
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "monorail", "monorail")) {
				for (String sql : new String[] { "insert into dm_sysobject_s (r_object_id, object_name, r_object_type) values (?, 'd1', 'dm_document') on conflict do nothing",
						"insert into dm_document_s (r_object_id) values (?) on conflict do nothing" })
					try (PreparedStatement ps = c.prepareStatement(sql)) {
						ps.setString(1, DOC);
						ps.execute();
					}
			}
		// The original path serves as the base for the new file and is also returned, so callers
		// can put it back.
		String settings = System.getProperty("dfc.stub.properties");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(settings)) {
			props.load(in);
		}
		props.setProperty("repo_src.content.dir", src.toString());
		props.setProperty("repo_tgt.content.dir", tgt.toString());
		// Written next to the source folder, that is, inside the caller's directory.
		File file = src.resolveSibling("dfc.properties").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		System.setProperty("dfc.stub.properties", file.getPath());
		return settings;
	}

	/**
	 * Puts the fixed Mongo and repository options first and appends more after them. For example,
	 * args("db", "src", "repo_src", "-th", "1") gives the 18 base items followed by the two extra
	 * ones.
	 */
	static String[] args(String mongoDb, String mode, String docbase, String... more) {
		String[] base = { "-mh", "127.0.0.1", "-mp", "27017", "-md", mongoDb, "-mu", "monorail", "-mpw", "monorail",
				"-mo", mode, "-rn", docbase, "-ru", "dmadmin", "-rp", "dmadmin" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}
}
