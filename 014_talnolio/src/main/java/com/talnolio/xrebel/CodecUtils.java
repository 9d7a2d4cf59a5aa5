/*
 * Converts between bytes and Base64 text through LicenseTextUtil, draws random bytes and tokens
 * from one shared SecureRandom, and reads a single Java-serialized object from a byte array.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;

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
    return LicenseTextUtil.toText(Base64.encodeBase64(data));
  }

  public static byte[] fromBase64(String text) {
    if (text == null) {
      return null;
    }
    return Base64.decodeBase64(LicenseTextUtil.toBytes(text));
  }

  public static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  /**
   * Returns the Base64 form of 32 fresh random bytes. Standard padded Base64 turns those 32 bytes
   * into 44 encoded bytes.
   */
  public static String randomToken() {
    return toBase64(randomBytes(32));
  }

  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return ois.readObject();
    } finally {
      // IOUtils.closeQuietly accepts the null left behind when the ObjectInputStream constructor
      // rejects a bad stream header, so the original exception still propagates.
      IOUtils.closeQuietly(ois);
    }
  }

}
