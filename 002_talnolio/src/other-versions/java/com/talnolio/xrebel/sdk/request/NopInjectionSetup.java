/*
 * Does nothing on every call, so it can fill any place that needs an InjectionSetup; it holds no
 * state, so one instance can serve many threads.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * THREAD SAFE
 */
public class NopInjectionSetup implements InjectionSetup {

  @Override
  public void handleInjection(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
  }

}
