/*
 * Supplies the RSA public key by decoding a built-in X.509-encoded byte array.
 */
package com.talnolio.xrebel;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Provides the RSA public key
 *
 */
public class RsaPublicKeyProvider {

	private static final byte[] publicKeyBytes;

	static {
    // X.509-encoded RSA public key
    publicKeyBytes = new byte[] {
        /* PUBLIC_KEY_BYTES */
    };
	}

	/**
	 * Builds a new PublicKey on every call; bytes that cannot be decoded raise
	 * InvalidKeySpecException.
	 */
	public static final PublicKey getPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
	}
}
