/*
 * Checks a user license's signature by hashing the license bytes with SHA-1 and verifying them as
 * an RSA digest signature against the key from RsaPublicKeyProvider. A failure is reported as a
 * console warning and a false result.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.IOException;

public class LicenseVerifier {

  private static final ConsoleLogger LOG = ConsoleLoggerImpl.getInstance();

  public static boolean verifySignature(UserLicense ul) throws IOException {
    if (verifyRsaSignature(RsaPublicKeyProvider.getPublicKey(), ul)) {
      return true;
    }
    LOG.showWarning("License has invalid signature!");
    return false;
  }

  private static boolean verifyRsaSignature(RSAKeyParameters key, UserLicense ul) {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    // Passing false puts the signer in verification mode, which is why a public key is enough
    // here.
    signer.init(false, key);
    signer.update(ul.getLicense(), 0, ul.getLicense().length);
    return signer.verifySignature(ul.getSignature());
  }

}
