/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfLoginInfo;

/**
 * Opens sessions from the settings file named by the system property dfc.stub.properties:
 * <docbase>.url, .jdbc.user and .jdbc.password name the repository database, <docbase>.user and
 * .password the one login that docbase accepts (and .domain, when given, the domain it must name);
 * content.dir (relative to the settings file), or <docbase>.content.dir for one docbase, is the
 * folder that holds object content.
 */
public class DfClient implements IDfClient {

	static Properties settings() throws DfException {
		String file = System.getProperty("dfc.stub.properties");
		if (file == null)
			throw new DfException("System property dfc.stub.properties is not set");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			throw new DfException("Cannot read " + file, e);
		}
		return props;
	}

	public IDfSession newSession(String docbase, IDfLoginInfo loginInfo) throws DfException {
		Properties props = settings();
		String url = props.getProperty(docbase + ".url");
		if (url == null)
			throw new DfException("[DM_DOCBROKER_E_NO_SERVERS_FOR_DOCBASE] No server for docbase " + docbase);
		if (loginInfo == null || !props.getProperty(docbase + ".user", "").equals(loginInfo.getUser())
				|| !props.getProperty(docbase + ".password", "").equals(loginInfo.getPassword())
				|| (props.containsKey(docbase + ".domain") && !props.getProperty(docbase + ".domain").equals(loginInfo.getDomain())))
			throw new DfException("[DM_SESSION_E_AUTHENTICATION] Authentication failed for user "
					+ (loginInfo == null ? null : loginInfo.getUser()) + " on docbase " + docbase);
		try {
			Connection conn = DriverManager.getConnection(url, props.getProperty(docbase + ".jdbc.user"),
					props.getProperty(docbase + ".jdbc.password"));
			File contentDir = new File(props.getProperty(docbase + ".content.dir", props.getProperty("content.dir", "content")));
			if (!contentDir.isAbsolute())
				contentDir = new File(new File(System.getProperty("dfc.stub.properties")).getAbsoluteFile().getParentFile(), contentDir.getPath());
			return new DfSession(docbase, conn, contentDir.getPath());
		} catch (Exception e) {
			throw new DfException("Cannot connect to docbase " + docbase, e);
		}
	}

	public IDfSessionManager newSessionManager() {
		return new IDfSessionManager() {
			private final Map<String, IDfLoginInfo> identities = new HashMap<String, IDfLoginInfo>();

			public void setIdentity(String docbase, IDfLoginInfo loginInfo) {
				identities.put(docbase, loginInfo);
			}

			public IDfSession getSession(String docbase) throws DfException {
				DfSession session = (DfSession) newSession(docbase, identities.get(docbase));
				session.manager = this;
				return session;
			}

			public void release(IDfSession session) throws DfException {
				session.disconnect();
			}
		};
	}
}
