/*
 * Parses the embedded encoded public key on every call into the RSA parameters that
 * RebelLoggerThread uses to wrap the log cipher key.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class RsaPublicKeyHolder {

  private static final byte[] keyBytes = new byte[] { /* PLACEHOLDER_RSA_PUBLIC_KEY_DER */ };

  public static final RSAKeyParameters getPublicKey() throws IOException {
    return (RSAKeyParameters) PublicKeyFactory.createKey(keyBytes);
  }
}
