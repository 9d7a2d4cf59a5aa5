/*
 * Helpers for captured HTTP bodies: URL-decoding form bodies and undoing gzip or deflate content
 * encodings.
 */
package com.talnolio.xrebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ResponseBodyDecoder {

  /**
   * Only bodies whose content type contains the form type, in any case, are decoded. URLDecoder
   * turns "+" into a space and %XX into bytes in the given charset, and an unknown charset throws
   * UnsupportedEncodingException.
   */
  public static String decodeFormBody(String body, String contentType, String encoding) throws IOException {
    if (StringUtils.containsIgnoreCase(contentType, "application/x-www-form-urlencoded"))
      body = URLDecoder.decode(body, encoding);

    return body;
  }

  /**
   * The header's tokens are reversed because encodings are listed in the order they were applied.
   * "deflate, gzip" is undone by gunzip first, then inflate. If any token is neither gzip nor
   * deflate, the bytes are returned untouched, with no partial decoding.
   */
  public static byte[] decompress(byte[] content, String encoding) throws IOException {
    String[] split = StringUtils.splitTokens(encoding, " \t,\"'");
    // A null token array or null content returns content as given.
    if (split == null || content == null) {
      return content;
    }

    List<String> encodings = Arrays.asList(split);
    Collections.reverse(encodings);

    for (String contentEncoding : encodings) {
      if (!isGzipEncoding(contentEncoding) && !isDeflateEncoding(contentEncoding)) {
        return content;
      }
    }

    byte[] output = content;

    for (String contentEncoding : encodings) {
      if (isGzipEncoding(contentEncoding)) {
        output = gunzip(output);
      }
      else {
        output = inflate(output);
      }
    }

    return output;
  }

  private static boolean isGzipEncoding(String encoding) {
    return StringUtils.containsToken(encoding, "gzip");
  }

  private static boolean isDeflateEncoding(String encoding) {
    return StringUtils.containsToken(encoding, "deflate");
  }

  private static byte[] gunzip(byte[] content) throws IOException {
    InputStream in = new GZIPInputStream(new ByteArrayInputStream(content));
    byte[] bytes = StreamUtils.readBytes(in);
    in.close();
    return bytes;
  }

  /**
   * Tries the zlib-wrapped format first. An IOException from that attempt triggers one retry as
   * raw deflate (nowrap true), and a second failure propagates.
   */
  private static byte[] inflate(byte[] content) throws IOException {
    try {
      return inflateRaw(content, false); // try with ZLIB wrapper
    }
    catch (IOException e) {
      return inflateRaw(content, true); // try raw
    }
  }

  private static byte[] inflateRaw(byte[] content, boolean nowrap) throws IOException {
    InputStream in = new InflaterInputStream(new ByteArrayInputStream(content), new Inflater(nowrap));
    byte[] bytes = StreamUtils.readBytes(in);
    in.close();
    return bytes;
  }
}
