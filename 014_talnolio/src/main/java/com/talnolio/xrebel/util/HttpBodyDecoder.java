package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class HttpBodyDecoder {
  
  /**
   * Decompresses the byte array using inflate or gzip commpression. Depending on the {@code contentEncoding}.
   * 
   * @throws IOException
   */
  public static byte[] decompress(byte[] encodedBody, String contentEncoding) throws IOException {
    // Tokens are split on spaces, tabs, commas and quotes. A null encoding gives null and the body
    // comes back unchanged.
    String[] encodings = StringUtils.split(contentEncoding, " \t,\"'");
    if (encodings != null && encodedBody != null) {
      byte[] decodedBody = encodedBody;
      
      // Multiple encodings can be applied; they are undone in reverse order
      List<String> encodingParts = Arrays.asList(encodings);
      // "gzip, deflate" is undone as inflate first, then gunzip.
      Collections.reverse(encodingParts);
      // If any token is not gzip or deflate, the original body is returned undecoded, never partly
      // decoded.
      for (String enc : encodingParts) {
        if (!(isGzip(enc) || isDeflate(enc))) {
          return encodedBody;
        }
      }
      for (String enc : encodingParts) {
        if (isGzip(enc)) {
          decodedBody = ungzip(decodedBody);
        } else {
          decodedBody = inflate(decodedBody);
        }
      }
      // With no tokens (a blank header), this is the input itself.
      return decodedBody;
      
    } else {
      return encodedBody;
    }
  }
  
  private static boolean isGzip(String encodingPart) {
    return StringUtils.equalsIgnoreCase(encodingPart, "gzip");
  }
  
  private static boolean isDeflate(String encodingPart) {
    return StringUtils.equalsIgnoreCase(encodingPart, "deflate");
  }
  
  /**
   * Decompresses the byte array using gzip commpression.
   * 
   * @throws IOException
   */
  private static byte[] ungzip(byte[] encodedBody) throws IOException {
    InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(encodedBody));
    byte[] decoded = IOUtils.toByteArray(inputStream);
    inputStream.close();
    return decoded;
  }
  
  /**
   * Inflates the byte array. Decides itself which Inflater type should be used (with wrap or without).
   */
  private static byte[] inflate(byte[] encodedBody) throws IOException {
    // Tries zlib-wrapped deflate first and falls back to raw deflate when that stream fails.
    try {
      return inflate(encodedBody, false);
    } catch (IOException e) {
      return inflate(encodedBody, true);
    }
  }
  
  private static byte[] inflate(byte[] encodedBody, boolean nowrap) throws IOException {
    InputStream inputStream = new InflaterInputStream(new ByteArrayInputStream(encodedBody), new Inflater(nowrap));
    byte[] decoded = IOUtils.toByteArray(inputStream);
    inputStream.close();
    return decoded;
  }
  
}
