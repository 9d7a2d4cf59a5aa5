package com.talnolio.xrebel;

import java.nio.charset.StandardCharsets;

/**
 * Checks RSA signatures of license server leases against the public keys the agent ships with.
 */
public class RsaSignatureUtil {

  /**
   * True if the signature over the UTF-8 bytes of the message verifies with one of the known keys.
   */
  public boolean verify(String message, byte[] signature) {
    // A null message throws NullPointerException before any key is tried.
    return LicenseKeyVerifier.verifySignature(message.getBytes(StandardCharsets.UTF_8), signature);
  }
}
