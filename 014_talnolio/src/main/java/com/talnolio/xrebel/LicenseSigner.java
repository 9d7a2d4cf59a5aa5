/*
 * Signs strings with an RSA private key and hands signature checks to the SignatureVerifier given
 * at construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class LicenseSigner {
  
  private static Logger LOG = LoggerFactory.getLogger("SignatureUtil");
  
  private final PrivateKey privateKey;
  private final SignatureVerifier verifier;
  
  /**
   * The key string is Base64 of a PKCS#8-encoded RSA private key. A missing RSA algorithm or an
   * unreadable key is logged and turned into an XRebelFatalException, so no instance exists
   * without a usable key.
   */
  public LicenseSigner(String privateKey, SignatureVerifier verifier) {
    try {
      PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(CodecUtils.fromBase64(privateKey));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      this.privateKey = keyFactory.generatePrivate(privateSpec);
      this.verifier = verifier;
    } catch (NoSuchAlgorithmException e) {
      LOG.error("RSA algorithm doesn't exist? What?", e);
      throw new XRebelFatalException(e);
    } catch (InvalidKeySpecException e) {
      LOG.error("License server private key seems to be corrupted!", e);
      throw new XRebelFatalException("Exception while reading keys", e);
    } 
  }

  /**
   * Signs the UTF-8 bytes of the input with SHA1withRSA, using a fresh Signature object per call
   * so calls share no signing state. Any security failure becomes an XRebelFatalException.
   */
  public byte[] sign(String input) {
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initSign(privateKey);
      sig.update(input.getBytes(StandardCharsets.UTF_8));
      return sig.sign();
    } catch (GeneralSecurityException e) {
      LOG.error("Something went wrong with signing installation information!", e);
      throw new XRebelFatalException("Exception while generating signature for installation information!", e);
    }
  }
  
  /**
   * Encodes the input as UTF-8, the same as sign does, before passing it to the verifier.
   */
  public boolean verify(String input, byte[] signatureBytes) {
    return verifier.verify(input.getBytes(StandardCharsets.UTF_8), signatureBytes);
  }
}
