/*
 * Request event entry points: a raw request returning a boolean, a before-request call with root
 * method details, and a finally call.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface RequestIntegration {

  boolean fireRawRequest(XrServletContext context, Object req, Object resp);

  void fireBeforeRequest(XrServletContext context, Object req, RootMethodInfo methodInfo);

  void fireRequestFinally(XrServletContext context);
}
