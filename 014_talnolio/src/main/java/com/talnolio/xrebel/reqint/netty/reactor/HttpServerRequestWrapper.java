/*
 * Adapts an instrumented Reactor Netty request to XrHttpServerRequest by delegation, while holding
 * its own response, interceptor and injection-manager slots. HttpServerOperationsCBP and
 * HttpServerHandleCBP create one wrapper per call and pass the connection, cast to
 * XrHttpServerRequest, to setRequest. Only the former also attaches a response wrapper through
 * setResponse. The forwarding accessors read the request given to setRequest, so setRequest must
 * come first or they throw NullPointerException.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Map;

public class HttpServerRequestWrapper implements XrHttpServerRequest {

  XrHttpServerRequest request;
  HttpServerResponseWrapper response;
  
  public void setRequest(XrHttpServerRequest request) {
    this.request = request;
  }
  
  public void setResponse(HttpServerResponseWrapper response) {
    this.response = response;
  }
  
  /**
   * The interceptor is kept on this wrapper and not forwarded, so each wrapper instance has its
   * own interceptor.
   */
  private HttpServerRequestInterceptor interceptor;
  private InjectionManager injectionManager;
  
  @Override
  public void setXRebelInterceptor(HttpServerRequestInterceptor interceptor) {
    this.interceptor = interceptor;
  }

  @Override
  public HttpServerRequestInterceptor getXRebelInterceptor() {
    return this.interceptor;
  }

  public void __xr__setInjectionManager(InjectionManager manager) {
    this.injectionManager = manager;
  }
  
  @Override
  public XrHttpServerResponse getResponse() {
    return response;
  }

  @Override
  public String getCharacterEncoding() {
    return request.getCharacterEncoding();
  }

  @Override
  public String getRemoteAddr() {
    return request.getRemoteAddr();
  }

  @Override
  public int getLocalPort() {
    return request.getLocalPort();
  }

  @Override
  public String getMethod() {
    return request.getMethod();
  }

  @Override
  public String getRequestURI() {
    return request.getRequestURI();
  }

  @Override
  public String getContextPath() {
    return request.getContextPath();
  }

  @Override
  public int getContentLength() {
    return request.getContentLength();
  }

  @Override
  public Enumeration getHeaders(String name) {
    return request.getHeaders(name);
  }

  @Override
  public String getHeader(String name) {
    return request.getHeader(name);
  }

  @Override
  public Enumeration getHeaderNames() {
    return request.getHeaderNames();
  }

  @Override
  public StringBuffer getRequestURL() {
    return request.getRequestURL();
  }

  @Override
  public String getParameter(String name) {
    return request.getParameter(name);
  }

  @Override
  public Map getParameterMap() {
    return request.getParameterMap();
  }

  @Override
  public String getContentType() {
    return request.getContentType();
  }
  @Override
  public byte[] getContent() {
    return request.getContent();
  }

  @Override
  public String getFormAttribute(String name) {
    // Form attributes come from getParameter, so a value parsed from the body is returned when
    // param() has none.
    return this.getParameter(name);
  }

  @Override
  public BufferedReader getReader() {
    // InputStreamReader without a charset decodes with the platform default, not with
    // getCharacterEncoding().
    ByteArrayInputStream stream = new ByteArrayInputStream(getContent());
    return new BufferedReader(new InputStreamReader(stream));
  }

}
