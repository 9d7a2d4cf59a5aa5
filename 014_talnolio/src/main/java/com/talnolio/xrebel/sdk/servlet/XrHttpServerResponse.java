/*
 * Extends the common response view for a server-style response: header iteration, status message,
 * an attachable interceptor, and prefixed methods that set the status, write chunks, send files
 * and attach an injection manager.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;

import java.io.File;

public interface XrHttpServerResponse extends XrHttpIntegrationResponse {
 
  Iterable __xr__headers();

  public String getStatusMessage();

  public HttpServerResponseInterceptor getXRebelInterceptor();

  public void setXRebelInterceptor(HttpServerResponseInterceptor interceptor);

  Object __xr__setStatusCode(int statusCode);

  XrHttpServerResponse __xr__write(String chunk);

  void __xr__setInjectionManager(InjectionManager injectionManager);

  public XrHttpServerResponse __xr__sendFile(File file);

  public void setKeepAlive();

}
