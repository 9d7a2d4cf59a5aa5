package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

/** Provides the public key parameters from its binary representation. */
public class RsaPublicKeyProvider {

  private static final byte[] PUBLIC_KEY_BYTES = new byte[] {
    /* PUBLIC_KEY_PLACEHOLDER: DER-encoded RSA public key bytes */
  };

  /**
   * The bytes are parsed on every call. The cast throws ClassCastException if they encode a key
   * other than RSA.
   */
  public static final RSAKeyParameters getPublicKey() throws IOException {
    return (RSAKeyParameters)PublicKeyFactory.createKey(PUBLIC_KEY_BYTES);
  }
}
