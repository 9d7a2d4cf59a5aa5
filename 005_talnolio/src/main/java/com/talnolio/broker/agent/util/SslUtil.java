package com.talnolio.broker.agent.util;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Texts of a certificate for the user to decide whether to trust it.
 */
public class SslUtil {

  public static String getSubject(X509Certificate cert) {
    // getName returns the RFC 2253 form, for example "CN=host,O=Org".
    return cert.getSubjectX500Principal().getName();
  }

  public static String getIssuer(X509Certificate cert) {
    return cert.getIssuerX500Principal().getName();
  }

  /** SHA-256 of the encoded certificate, as colon-separated hex bytes. */
  public static String getFingerprint(X509Certificate cert) {
    try {
      // SHA-256 gives 32 bytes, so the result is 32 uppercase hex pairs joined by 31 colons: 95
      // characters.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
      StringBuilder b = new StringBuilder();
      for (byte d : digest) {
        if (b.length() > 0) {
          b.append(':');
        }
        b.append(String.format("%02X", d));
      }
      return b.toString();
    } catch (Exception e) {
      // "?" when the digest or the certificate's encoding is unavailable.
      return "?";
    }
  }
}
