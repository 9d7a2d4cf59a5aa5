/*
 * Three request hooks: fireRawRequest takes untyped request and response objects and returns a
 * boolean; the others take root method info or only the context.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public interface RequestIntegration {

  boolean fireRawRequest(XrServletContext servletContext, Object httpRequest, Object httpResponse);

  void fireBeforeRequest(XrServletContext servletContext, Object httpRequest, RootMethodInfo method);

  void fireRequestFinally(XrServletContext servletContext);

}
