/*
 * Static helpers for Base64 text conversion, random bytes from one shared SecureRandom, and Java
 * deserialization of a byte array. The Base64 helpers return null for null input.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.sdk.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.Random;

public class CodecUtils {
  private static final Random random = new SecureRandom();

  public static String encodeBase64(byte[] bytes) {
    if (bytes == null) return null;
    return Strings.toString(Base64.encodeBase64(bytes));
  }

  public static byte[] decodeBase64(String base64) {
    if (base64 == null) return null;
    return Base64.decodeBase64(Strings.toBytes(base64));
  }

  /**
   * A length of zero gives an empty array, and a negative length throws
   * NegativeArraySizeException.
   */
  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return bytes;
  }

  /**
   * 32 random bytes encode to 44 Base64 characters, which is 11 four-character groups including
   * padding.
   */
  public static String randomToken() {
    return encodeBase64(randomBytes(32));
  }

  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return ois.readObject();
    } finally {
      StreamUtils.close(ois);
    }
  }
}
