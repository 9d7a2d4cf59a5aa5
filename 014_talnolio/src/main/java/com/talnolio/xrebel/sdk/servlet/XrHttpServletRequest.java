/*
 * Servlet-style request view adding query string, attributes, servlet path, path info, character
 * encoding and an attachable interceptor.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;

import java.util.Enumeration;
import java.util.Map;

public interface XrHttpServletRequest extends XrHttpIntegrationRequest {

  String getQueryString();

  Object getAttribute(String key);

  public void setAttribute(String key, Object value);

  public String getParameter(String s);

  /**
   * These overrides narrow the parent interface's raw Enumeration and Map types to String-typed
   * generics.
   */
  public Enumeration<String> getHeaders(String s);

  public Map<String, String[]> getParameterMap();

  public Enumeration<String> getHeaderNames();

  void setXRebelInterceptor(HttpServletRequestInterceptor i);

  HttpServletRequestInterceptor getXRebelInterceptor();

  String getServletPath();

  String getPathInfo();

  void setCharacterEncoding(String s);
}
