/*
 * Read-only view of an incoming HTTP request, extended by both XrHttpServerRequest and
 * XrHttpServletRequest: method, URI, headers, parameters, body reader and content details.
 */
package com.talnolio.xrebel.sdk.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

public interface XrHttpIntegrationRequest {

  public String getCharacterEncoding();

  public String getRemoteAddr();

  int getLocalPort();

  String getMethod();

  String getRequestURI();

  String getContextPath();

  int getContentLength();

  /**
   * These are raw types here; XrHttpServletRequest narrows them to generics.
   */
  Enumeration getHeaders(String name);

  String getHeader(String name);

  Enumeration getHeaderNames();

  StringBuffer getRequestURL();

  String getParameter(String name);

  Map getParameterMap();

  BufferedReader getReader() throws IOException;

  String getContentType();
}
