/*
 * Implements XrHttpServerResponse by forwarding each call to a response supplied through
 * setResponse. The exception is __xr__setInjectionManager, which keeps the manager in a local
 * field instead of forwarding it. setResponse must run before any forwarded call, since those
 * methods dereference the field directly and throw NullPointerException while it is null.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

import java.io.File;

public class HttpServerResponseWrapper implements XrHttpServerResponse {

  /**
   * Package-private and null until setResponse; replacing it redirects all later calls.
   */
  XrHttpServerResponse response;

  /**
   * Set only by __xr__setInjectionManager and never passed on to the wrapped response.
   */
  private InjectionManager injectionManager = null;

  public XrHttpServerResponse getResponse() {
    return response;
  }

  public void setResponse(XrHttpServerResponse response) {
    this.response = response;
  }

  @Override
  public void setXRebelInterceptor(HttpServerResponseInterceptor interceptor) {
    response.setXRebelInterceptor(interceptor);
  }

  @Override
  public HttpServerResponseInterceptor getXRebelInterceptor() {
    return response.getXRebelInterceptor();
  }

  @Override
  public void __xr__setInjectionManager(InjectionManager injectionManager) {
    this.injectionManager = injectionManager;
  }

  @Override
  public Object __xr__setStatusCode(int code) {
    return response.__xr__setStatusCode(code);
  }

  @Override
  public String getStatusMessage() {
    return response.getStatusMessage();
  }

  @Override
  public Iterable __xr__headers() {
    return response.__xr__headers();
  }

  @Override
  public XrHttpServerResponse __xr__sendFile(File file) {
    return response.__xr__sendFile(file);
  }

  @Override
  public XrHttpServerResponse __xr__write(String string) {
    return response.__xr__write(string);
  }

  @Override
  public void reset() {
    response.reset();
  }

  @Override
  public void setStatus(int statusCode) {
    response.setStatus(statusCode);
  }

  @Override
  public void setHeader(String key, String value) {
    response.setHeader(key, value);
  }

  @Override
  public void setContentType(String contentType) {
    response.setContentType(contentType);
  }

  @Override
  public void setContentLength(int length) {
    response.setContentLength(length);
  }

  @Override
  public void setKeepAlive() {
    response.setKeepAlive();
  }
}
