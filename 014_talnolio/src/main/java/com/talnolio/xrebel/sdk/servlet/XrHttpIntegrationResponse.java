/*
 * Minimal write operations on an HTTP response: reset, status, headers, content type and length.
 */
package com.talnolio.xrebel.sdk.servlet;

public interface XrHttpIntegrationResponse {

  void reset();

  public void setStatus(int status);

  public void setHeader(String key, String value);

  public void setContentType(String s);

  public void setContentLength(int s);

}
