/*
 * Computes HMAC-SHA1 over the data with the key, both encoded as UTF-8, and returns the 20-byte
 * MAC as 40 lowercase hex characters; algorithm or key errors reach the caller as
 * GeneralSecurityException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Hex;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signer {
  public static String sign(String data, String key) throws GeneralSecurityException {
    final SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "HmacSHA1");
    final Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(signingKey);

    final byte[] rawHmac = mac.doFinal(data.getBytes(Charset.forName("UTF-8")));
    return Hex.encodeHexString(rawHmac);
  }
}
