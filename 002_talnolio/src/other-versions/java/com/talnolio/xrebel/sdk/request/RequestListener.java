/*
 * Listener for a request's lifecycle: a raw request with its response, a before-request call
 * carrying root method details, and a finally call taking no arguments.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface RequestListener {

  void rawRequest(XrServletContext context, XrHttpServletRequest req, XrHttpServletResponse resp);

  void beforeRequest(XrServletContext context, XrHttpServletRequest req, RootMethodInfo methodInfo);

  void requestFinally();

}
