/*
 * A single hook that receives the servlet context, request and response; NopInjectionSetup is its
 * do-nothing implementation.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface InjectionSetup {

  void handleInjection(XrServletContext servletContext, XrHttpIntegrationRequest request, XrHttpIntegrationResponse response);

}
