/*
 * A contract for handling a request given the servlet context, request and response; handle
 * reports its outcome as a boolean.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface InternalRequestHandler {

  boolean handle(XrServletContext xrServletContext, XrHttpIntegrationRequest xrHttpServletRequest, XrHttpIntegrationResponse httpServletResponse);

}
