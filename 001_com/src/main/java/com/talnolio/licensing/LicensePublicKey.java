/*
 * Builds the RSA public key used for licensing from embedded X.509-encoded bytes, through
 * KeyFactory. An invalid encoding or a missing RSA algorithm is thrown to the caller as
 * InvalidKeySpecException or NoSuchAlgorithmException.
 */
package com.talnolio.licensing;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class LicensePublicKey {

  private static final byte[] publicKeyBytes = new byte[] {
      /* PLACEHOLDER: X.509-encoded RSA public key */
  };

  public static final PublicKey getPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
    if (true) {
      // A new KeyFactory is obtained and a new PublicKey built on every call.
      KeyFactory factory = KeyFactory.getInstance("RSA");
      return factory.generatePublic(new X509EncodedKeySpec(new byte[] {
          /* PLACEHOLDER: X.509-encoded RSA public key */
      }));
    }
    else {
      KeyFactory factory = KeyFactory.getInstance("RSA");
      return factory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
    }
  }
}
