package com.weldero.monorail.api.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reversible, deterministic encryption of ids and passwords (AES, Base64 text). The same text always
 * gives the same cipher text, so documents can be looked up by encrypt(id). An encrypted password
 * carries the PREFIX, so decryptPassword hands back any other text as it is.
 */
public class EncryptionUtils {

	private static final Logger lgr = LogManager.getLogger(EncryptionUtils.class);

	public static final String PREFIX = "ENC:";
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"monorail.weldero".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String text) {
		if (text == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Text that is not a cipher text of encrypt() ends in IllegalArgumentException.
	 */
	public static String decrypt(String text) {
		if (text == null)
			return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an encrypted value: " + text, e);
		}
	}

	/**
	 * @param withPrefix true marks the result with PREFIX, so decryptPassword recognises it
	 */
	public static String encryptPassword(boolean withPrefix, String password) {
		if (password == null)
			return null;
		return (withPrefix ? PREFIX : "") + encrypt(password);
	}

	/**
	 * null gives null; text without PREFIX is not encrypted and comes back as it is.
	 */
	public static String decryptPassword(String password) {
		if (password == null || !password.startsWith(PREFIX))
			return password;
		try {
			return decrypt(password.substring(PREFIX.length()));
		} catch (IllegalArgumentException e) {
			lgr.error("Password could not be decrypted", e);
			return password;
		}
	}
}
