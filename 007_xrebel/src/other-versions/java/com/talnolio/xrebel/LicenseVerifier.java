/*
 * Checks a user license's RSA signature, with a SHA-1 digest, against the license public key from
 * PublicKeys.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.IOException;

public class LicenseVerifier {

  public static boolean verify(UserLicense license) throws IOException {
    return verifyRsa(PublicKeys.getLicenseKey(), license);
  }

  /**
   * init(false, ...) puts the signer into verification mode. The whole license byte array is
   * digested and compared with the stored signature, and a mismatch returns false rather than
   * throwing.
   */
  private static boolean verifyRsa(RSAKeyParameters key, UserLicense license) {
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    verifier.init(false, key);
    verifier.update(license.getLicense(), 0, license.getLicense().length);
    return verifier.verifySignature(license.getSignature());
  }
}
