/*
 * Implements HttpCore4Module with methods that do nothing. getWrapper returns null for any
 * message, and every request, response and error callback is empty.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Module;

import java.io.IOException;

/**
 * No-op implementation of {@link HttpCore4Module}.
 */
public final class HttpCore4NoOpModule implements HttpCore4Module {

  @Override
  public XrIoHttpRequest getWrapper(Object message) {
    return null;
  }

  @Override
  public void beforeSendRequest(Object request, Object context) {
  }

  @Override
  public void afterSendRequest(Object request, Object response, Object context) {
  }

  @Override
  public void beforeReceiveResponse(Object request) {
  }

  @Override
  public void afterReceiveResponse(Object request, Object response) {
  }

  @Override
  public void onError(Object request, Object context, IOException e) {
  }

}
