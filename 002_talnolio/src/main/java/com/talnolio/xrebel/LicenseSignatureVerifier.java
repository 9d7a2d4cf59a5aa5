/*
 * Checks a user license against its signature. The public key comes from RsaPublicKeyProvider, the
 * license bytes are hashed with SHA-1, and the result is true only when the RSA signature matches
 * those bytes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.xrebel.sdk.UserLicense;

import java.io.IOException;

/**
 * Class responsible for exposing utility methods around license signatures.
 */
public class LicenseSignatureVerifier {

  public static boolean verify(UserLicense userLicense) throws IOException {
    return verifySignature(RsaPublicKeyProvider.getPublicKey(), userLicense);
  }
  
  private static boolean verifySignature(RSAKeyParameters publicKey, UserLicense userLicense) {
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    // false puts the signer in verification mode, so only the public key is needed.
    verifier.init(false, publicKey);
    verifier.update(userLicense.getLicense(), 0, userLicense.getLicense().length);
    return verifier.verifySignature(userLicense.getSignature());
  }
}
