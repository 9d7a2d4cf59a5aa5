package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Module;

import java.io.IOException;

/**
 * An HttpCore4Module that does nothing: every callback ignores its arguments.
 */
public final class NoOpHttpCore4Module implements HttpCore4Module {

  /**
   * Returns null for every request, so callers get no wrapper object.
   */
  @Override
  public XrIoHttpRequest getWrapper(Object request) {
    return null;
  }

  @Override
  public void beforeSendRequest(Object params, Object httpRequest) {
  }

  @Override
  public void afterSendRequest(Object params, Object httpRequest, Object httpResponse) {
  }

  @Override
  public void beforeReceiveResponse(Object httpRequest) {
  }

  @Override
  public void afterReceiveResponse(Object httpRequest, Object httpResponse) {
  }

  @Override
  public void onError(Object httpContext, Object request, IOException e) {
  }

}
