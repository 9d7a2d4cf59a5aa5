/*
 * Rewrites Accept-Encoding request header values so they no longer list gzip or deflate, and
 * passes every other header, the input stream and the reader through unchanged. getHeaders applies
 * the same rewrite to each value of a multi-valued header.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class HeaderCompressionInterceptor implements HttpServletRequestInterceptor {

  @Override
  public String getHeader(String value, String name) {
    // The header name is matched ignoring case, and a null value is returned as null; name itself
    // must not be null or equalsIgnoreCase throws.
    if (value != null && name.equalsIgnoreCase("Accept-Encoding")) {
      if (value.contains("gzip") || value.contains("deflate")) {
        value = stripCompression(value);
      }
    }
    return value;
  }

  private String stripCompression(String acceptEncoding) {
    StringBuilder builder = new StringBuilder();
    // Splits on commas and keeps each token that contains neither "gzip" nor "deflate", untrimmed.
    // Example: "gzip, deflate, br" gives tokens "gzip", " deflate", " br", so the result is " br"
    // with its leading space. The match is case-sensitive and substring-based, so "GZIP" is kept
    // and "x-gzip" is dropped.
    for (String s : acceptEncoding.split(",")) {
      if (s != null && !s.contains("gzip") && !s.contains("deflate")) {
        builder.append((builder.length() == 0 ? "" : ",") + s);
      }
    }
    String acceptEncodingValue = builder.toString();
    // When every token was removed, as for "gzip, deflate", the value becomes "*" instead of an
    // empty header.
    if (acceptEncodingValue.isEmpty()) {
      acceptEncodingValue = "*";
    }
    return acceptEncodingValue;
  }

  @Override
  public Enumeration<String> getHeaders(Enumeration<String> e, String name) {
    if (name.equalsIgnoreCase("Accept-Encoding")) {
      List<String> modifiedValues = new ArrayList<String>();
      // Reads the whole original enumeration eagerly and rewrites each value on its own, so one
      // header value never merges with another.
      while (e.hasMoreElements()) {
        String value = e.nextElement();
        value = getHeader(value, name);
        modifiedValues.add(value);
      }
      return Collections.enumeration(modifiedValues);
    }
    return e;
  }

  @Override
  public InputStream getInputStream(InputStream is) {
    return is;
  }

  @Override
  public BufferedReader getReader(BufferedReader reader) {
    return reader;
  }
}
