/*
 * Small codec helpers: Base64 conversion through the bundled commons-codec that passes null
 * through, random bytes from one shared SecureRandom, and Java deserialization of a byte array.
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

  public static String toBase64(byte[] data) {
    if (data == null) {
      return null;
    }
    return Strings.toString(Base64.encodeBase64(data));
  }

  public static byte[] fromBase64(String base64) {
    if (base64 == null) {
      return null;
    }
    return Base64.decodeBase64(Strings.toBytes(base64));
  }

  public static byte[] randomBytes(int size) {
    byte[] res = new byte[size];
    random.nextBytes(res);
    return res;
  }

  /**
   * 32 random bytes encode to a 44-character Base64 string ending in one padding character.
   */
  public static String randomToken() {
    return toBase64(randomBytes(32));
  }

  /**
   * Reads one object from raw with standard Java serialization. The stream is closed in every
   * case, and read or class-lookup errors propagate to the caller.
   */
  public static Object deserialize(byte[] raw) throws IOException, ClassNotFoundException {
    ObjectInputStream in = null;

    try {
      in = new ObjectInputStream(new ByteArrayInputStream(raw));
      return in.readObject();
    }
    finally {
      StreamUtils.closeQuietly(in);
    }
  }

}
