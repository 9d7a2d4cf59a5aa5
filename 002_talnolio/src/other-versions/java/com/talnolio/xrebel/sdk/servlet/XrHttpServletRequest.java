/*
 * Request view whose methods are named after the standard servlet request, so code can read
 * method, URI, parameters, headers, body and encoding through one type, with an extra getter and
 * setter for an attached request interceptor.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

/**
 *
 * <em style="color: red">Should correspond to the same methods of {@link javax.servlet.http.HttpServletRequest}</em>
 *
 */
public interface XrHttpServletRequest {

  String getMethod();

  String getRequestURI();

  String getQueryString();

  StringBuffer getRequestURL();

  Object getAttribute(String name);

  void setAttribute(String s, Object o);

  String getParameter(String name);

  Map<String, String[]> getParameterMap();

  String getContentType();

  String getHeader(String name);

  /**
   * An int, as in the servlet method, where -1 means the length is not known.
   */
  int getContentLength();

  BufferedReader getReader() throws IOException;

  String getCharacterEncoding();

  String getRemoteAddr();

  Enumeration<String> getHeaderNames();

  Enumeration<String> getHeaders(String name);

  String getContextPath();

  // these are not standard methods
  void setXRebelInterceptor(HttpServletRequestInterceptor interceptor);
  HttpServletRequestInterceptor getXRebelInterceptor();
}
