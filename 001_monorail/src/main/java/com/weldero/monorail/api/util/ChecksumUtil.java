package com.weldero.monorail.api.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.logging.log4j.LogManager;

/**
 * Digest of a file's bytes (SHA-256, lower-case hex).
 */
public class ChecksumUtil {

	/**
	 * A file that cannot be read is logged and gives null.
	 */
	public static String generateChecksum(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			LogManager.getLogger(ChecksumUtil.class).error("Cannot compute checksum of " + path, e);
			return null;
		}
	}
}
