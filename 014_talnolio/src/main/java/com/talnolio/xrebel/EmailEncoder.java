/*
 * Turns an email address into a one-way SHA-256 digest, returned as standard Base64 text.
 */
package com.talnolio.xrebel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

public class EmailEncoder {

	/**
	 * Returns null for null input. The address is lowercased with the English locale before
	 * hashing, so "A@B" and "a@b" give the same result.
	 */
	public static String sha256Base64(String email) {
		if (email == null) {
			return null;
		}

		try {
			MessageDigest d = MessageDigest.getInstance("SHA-256");
			byte[] bytes = d.digest((email.toLowerCase(Locale.ENGLISH)+";"+"SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
			Base64.Encoder e = Base64.getEncoder();
			return e.encodeToString(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
