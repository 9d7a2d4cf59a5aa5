/*
 * Runs a request object and reports the root-method info used when tracing starts.
 */
package com.talnolio.xrebel.reqint.sdk.undertow;

import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public interface XrHttpHandler {

  void handleRequest(Object undertowRequest);
  RootMethodInfo getWrappedMethodInfo();
}
