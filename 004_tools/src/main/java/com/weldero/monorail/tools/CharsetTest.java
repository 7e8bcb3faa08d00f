/*
 * Reads one property value of one object from a source database, re-encodes it by turning its
 * characters into bytes with one charset and reading those bytes back with another, and writes the
 * result to the same object in a target database. parseParameters fills the fields from paired
 * command-line flags, validate only reports whether that parsing threw, and run opens both
 * connections, selects, converts and updates. The position option chooses between a lookup by
 * r_object_id alone and one that also matches i_position for a repeating value.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.EncryptionUtils;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CharsetTest {

	private String _targetJdbcDriver = null;
	private String _targetJdbcConnection = null;
	private String _targetJdbcUsername = null;
	private String _targetJdbcPassword = null;

	private String _sourceJdbcDriver = null;
	private String _sourceJdbcConnection = null;
	private String _sourceJdbcUsername = null;
	private String _sourceJdbcPassword = null;

	/**
	 * Charset names given to Charset.forName in run; source encodes the read value to bytes,
	 * target decodes those bytes.
	 */
	private String sourceCharset = null;
	private String targetCharset = null;

	/**
	 * Column name of the property; it is placed in the SQL text of both the select and the update,
	 * unlike id and pos, which are bound.
	 */
	private String propName = null;
	private String id = null;
	/**
	 * Zero means "no i_position filter"; any other value adds i_position to both the select and
	 * the update.
	 */
	private int pos = 0;
	private String type = null;
	/**
	 * Becomes false only when argument parsing throws.
	 */
	private boolean paramsValid = true;
	

	public static void main(String[] args) {
		CharsetTest ct = new CharsetTest(args);
		ct.run();
	}

	public CharsetTest() {

	}

	public CharsetTest(String[] args) {
		parseParameters(args);
	}

	/**
	 * Each flag consumes the following argument through ++ix, so a flag given last with no value
	 * throws ArrayIndexOutOfBoundsException, which the catch turns into paramsValid = false.
	 * Unrecognised arguments are skipped silently, and a flag repeated later overwrites the
	 * earlier value.
	 */
	public void parseParameters(String[] args) {
		// Parse parameters.
		int ix = 0;
		try {
			for (ix = 0; ix < args.length; ix++) {
				if (args[ix].equals("-td") || args[ix].equals("--target-driver")) {
					setTargetJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
					setTargetJdbcConnection(args[++ix]);
				} else if (args[ix].equals("-tu") || args[ix].equals("--target-user")) {
					setTargetJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-tp") || args[ix].equals("--target-password")) {
					setTargetJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
					setSourceJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-sc") || args[ix].equals("--source-connection")) {
					setSourceJdbcConnection(args[++ix]);
				} else if (args[ix].equals("-su") || args[ix].equals("--source-user")) {
					setSourceJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-sp") || args[ix].equals("--source-password")) {
					setSourceJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-scs") || args[ix].equals("--source-charset")) {
					setSourceCharset(args[++ix]);
				} else if (args[ix].equals("-tcs") || args[ix].equals("--target-charset")) {
					setTargetCharset(args[++ix]);
				} else if (args[ix].equals("-pn") || args[ix].equals("--prop-name")) {
					setPropName(args[++ix]);
				} else if (args[ix].equals("-id") || args[ix].equals("--object-id")) {
					setId(args[++ix]);
				} else if (args[ix].equals("-t") || args[ix].equals("--object-type")) {
					setType((args[++ix]));
				} else if (args[ix].equals("-p") || args[ix].equals("--position")) {
					// A non-numeric position throws NumberFormatException and marks the parameters
					// invalid.
					setPos(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					// Just exit now...
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters:" + exc.getMessage());
			paramsValid = false;
			printUsage();
			return;
		}
	}

	public void printUsage() {
		System.err.println("CharsetTest Parameters:");
		System.err.println("-h   (--help)                              [OPTIONAL]  : Show this text");
	}

	/**
	 * Missing options are not detected here; for example an absent charset makes Charset.forName
	 * throw in run, where the exception is printed.
	 */
	public boolean validate() {
		return paramsValid;
	}

	public void run() {

		if (!validate()) {
			printUsage();
			return;
		}
		try {
			// Both charsets are resolved before any connection opens, so an unknown or missing
			// name fails without touching either database.
			Charset srcCset = Charset.forName(sourceCharset);
			Charset trgCset = Charset.forName(targetCharset);
			Connection sourceConn = DriverManager.getConnection(getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
			Connection targetConn = DriverManager.getConnection(getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
			// Values are bound as parameters; the property name is a column name and stays in the SQL text
			PreparedStatement srcST;
			if (pos == 0) {
				srcST = sourceConn.prepareStatement("SELECT " + propName + " FROM sample_repo_db.dbo.dm_sysobject_s WHERE r_object_id = ?");
				srcST.setString(1, id);
			} else {
				srcST = sourceConn.prepareStatement("SELECT " + propName + " FROM sample_repo_db.dbo.dm_sysobject_s WHERE i_position = ? AND r_object_id = ?");
				srcST.setInt(1, pos);
				srcST.setString(2, id);
			}
			ResultSet rs = srcST.executeQuery();
			int r;
			// If no row matches, nothing is printed or updated and run simply closes its
			// resources.
			if (rs.next()) {
				// The value is read from the first column, which is the only selected column.
				String sourceTitle = rs.getString(1);
				System.out.println("Source title: " + sourceTitle);
				// Example: a value stored as "Ã©" with source ISO-8859-1 and target UTF-8 becomes
				// bytes C3 A9, which decode to "é"; with the charsets swapped, "é" turns into
				// "Ã©".
				byte[] bytes = sourceTitle.getBytes(srcCset);
				String newTitle = new String(bytes, trgCset);
				System.out.println("Target title: " + newTitle);
				PreparedStatement trgST;
				if (pos == 0) {
					trgST = targetConn.prepareStatement("UPDATE dm_sysobject_s SET " + propName + " = ? WHERE r_object_id = ?");
					trgST.setString(1, newTitle);
					trgST.setString(2, id);
				} else {
					trgST = targetConn.prepareStatement("UPDATE dm_sysobject_s SET " + propName + " = ? WHERE i_position = ? AND r_object_id = ?");
					trgST.setString(1, newTitle);
					trgST.setInt(2, pos);
					trgST.setString(3, id);
				}
				// r is the number of target rows updated, 0 when no row has that r_object_id (and
				// position).
				r = trgST.executeUpdate();
				trgST.close();
				System.out.println("r=" + r);
				rs.close();
			}
			srcST.close();
			sourceConn.close();
			targetConn.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getTargetJdbcDriver() {
		return _targetJdbcDriver;
	}

	public void setTargetJdbcDriver(String driver) {
		this._targetJdbcDriver = driver;
	}

	public String getTargetJdbcConnection() {
		return _targetJdbcConnection;
	}

	public void setTargetJdbcConnection(String connection) {
		this._targetJdbcConnection = connection;
	}

	public String getTargetJdbcUsername() {
		return _targetJdbcUsername;
	}

	public void setTargetJdbcUsername(String username) {
		this._targetJdbcUsername = username;
	}

	public String getTargetJdbcPassword() {
		return _targetJdbcPassword;
	}

	/**
	 * The stored value is the decrypted form, so getTargetJdbcPassword returns what is passed to
	 * DriverManager.
	 */
	public void setTargetJdbcPassword(String password) {
		this._targetJdbcPassword = decryptPassword(password);
	}

	public String getSourceJdbcDriver() {
		return _sourceJdbcDriver;
	}

	public void setSourceJdbcDriver(String driver) {
		this._sourceJdbcDriver = driver;
	}

	public String getSourceJdbcConnection() {
		return _sourceJdbcConnection;
	}

	public void setSourceJdbcConnection(String connection) {
		this._sourceJdbcConnection = connection;
	}

	public String getSourceJdbcUsername() {
		return _sourceJdbcUsername;
	}

	public void setSourceJdbcUsername(String username) {
		this._sourceJdbcUsername = username;
	}

	public String getSourceJdbcPassword() {
		return _sourceJdbcPassword;
	}

	public void setSourceJdbcPassword(String password) {
		// Decrypted on set, like the target password.
		this._sourceJdbcPassword = decryptPassword(password);
	}

	public String decryptPassword(String pass) {
		// Delegates to EncryptionUtils; both password setters go through this method.
		return EncryptionUtils.decryptPassword(pass);
	}

	public String getSourceCharset() {
		return sourceCharset;
	}

	public void setSourceCharset(String sourceCharset) {
		this.sourceCharset = sourceCharset;
	}

	public String getTargetCharset() {
		return targetCharset;
	}

	public void setTargetCharset(String targetCharset) {
		this.targetCharset = targetCharset;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	

}
