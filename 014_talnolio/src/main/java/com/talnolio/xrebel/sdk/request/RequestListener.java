/*
 * Callbacks for the raw request, for the point before handling with root method info, and for the
 * finally stage. requestFinally gets no arguments, so any request data it needs must come from the
 * earlier callbacks.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public interface RequestListener {

  void rawRequest(XrServletContext servletContext, XrHttpIntegrationRequest curRequest, XrHttpIntegrationResponse curResponse);

  void beforeRequest(XrServletContext servletContext, XrHttpIntegrationRequest curRequest, RootMethodInfo method);

  void requestFinally();

}
