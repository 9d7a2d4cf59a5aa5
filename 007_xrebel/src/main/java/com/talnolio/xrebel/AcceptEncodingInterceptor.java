/*
 * Rewrites the Accept-Encoding request header so gzip and deflate are dropped. getHeader filters
 * one value, getHeaders runs that filter on each value of a multi-valued header, and the body
 * stream and reader pass through unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/*
 * Request interceptor that removes gzip and deflate from the Accept-Encoding header.
 */
public class AcceptEncodingInterceptor implements HttpServletRequestInterceptor {
  @Override
  public String getHeader(String header, String name) {
    // Only a non-null value of Accept-Encoding, matched case-insensitively, is rewritten; any
    // other header comes back as given.
    if (header != null && name.equalsIgnoreCase("Accept-Encoding")) {
      // removes gzip and deflate from Accept-Encoding
      // if no Accept-Encoding left then send *
      if (header.contains("gzip") || header.contains("deflate")) {
        return stripGzipEncodings(header);
      }
    }
    return header;
  }

  /**
   * Splits on commas and keeps each token that mentions neither encoding, rejoining with commas
   * and keeping the spaces. For example "gzip, deflate, br" gives " br", and "gzip" alone gives
   * "*" because nothing is left.
   */
  private String stripGzipEncodings(String header) {
    StringBuilder sb = new StringBuilder();
    for (String s : header.split(",")) {
      if (s != null) {
        if (!s.contains("gzip") && !s.contains("deflate")) {
          sb.append((sb.length() == 0 ? "" : ",") + s);
        }
      }
    }
    String result = sb.toString();
    return result.isEmpty() ? "*" : result;
  }

  @Override
  public Enumeration<String> getHeaders(Enumeration<String> header, String name) {
    if (name.equalsIgnoreCase("Accept-Encoding")) {
      List<String> values = new ArrayList<String>();
      while (header.hasMoreElements()) {
        String value = getHeader(header.nextElement(), name);
        values.add(value);
      }
      // The original enumeration has been drained by the loop, so a fresh one over the filtered
      // values must be returned.
      header = Collections.enumeration(values);
    }
    return header;
  }

  @Override
  public InputStream getInputStream(InputStream in) {
    return in;
  }

  @Override
  public BufferedReader getReader(BufferedReader in) {
    return in;
  }
}
