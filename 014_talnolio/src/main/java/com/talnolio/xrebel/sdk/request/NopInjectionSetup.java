/*
 * Implements InjectionSetup with an empty handleInjection. Binding it makes injection a no-op that
 * ignores its context, request and response.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public class NopInjectionSetup implements InjectionSetup {

  @Override
  public void handleInjection(XrServletContext servletContext, XrHttpIntegrationRequest request, XrHttpIntegrationResponse response) {
    // nop
  }
}
