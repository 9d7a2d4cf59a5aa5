/*
 * Extends the common request view with an attachable request interceptor, the paired server
 * response, the raw body bytes and form attribute lookup.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;

public interface XrHttpServerRequest extends XrHttpIntegrationRequest {

  public HttpServerRequestInterceptor getXRebelInterceptor();

  public void setXRebelInterceptor(HttpServerRequestInterceptor interceptor);

  public XrHttpServerResponse getResponse();

  @Override
  public String getContentType();

  public byte[] getContent();

  public String getFormAttribute(String key);

}
