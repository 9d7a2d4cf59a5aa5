/*
 * Hooks for request accessors: each method takes the value the request would yield and returns one
 * of the same type.
 */
package com.talnolio.xrebel.sdk.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Enumeration;

public interface HttpServletRequestInterceptor {
  
  BufferedReader getReader(BufferedReader reader);

  InputStream getInputStream(InputStream inputStream);

  String getHeader(String name, String header);

  Enumeration<String> getHeaders(Enumeration<String> headers, String name);
}
