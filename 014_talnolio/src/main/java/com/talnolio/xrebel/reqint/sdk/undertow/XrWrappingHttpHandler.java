/*
 * Wraps an XrHttpHandler with request events when given a context of the integration's type;
 * otherwise it only delegates. The raw-request event comes first, and a true result returns true
 * without running the handler. Otherwise the before-request event and the handler run, with the
 * finally event guaranteed afterwards. A false return means the handler ran.
 */
package com.talnolio.xrebel.reqint.sdk.undertow;

import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class XrWrappingHttpHandler {

  private final RequestIntegration reqint;
  private final XrServletContext context;

  private final XrHttpHandler originalHandler;

  private final Object request;
  private final Object response;

  public XrWrappingHttpHandler(XrHttpHandler originalHandler, Object servletContext, Object request, Object response) {
    this.reqint = RequestIntegrationFactory.getInstance();
    this.originalHandler = originalHandler;
    // Any other object, including null, becomes null and selects the plain delegating path.
    this.context = (XrServletContext) (servletContext instanceof XrServletContext ? servletContext : null);
    this.request = request;
    this.response = response;
  }

  public boolean handleRequest(Object undertowRequest) {

    if (context != null) {

      // True means the integration has answered the request itself.
      if (reqint.fireRawRequest(this.context, this.request, this.response)) {
        return true;
      }

      try {
        reqint.fireBeforeRequest(this.context, this.request, originalHandler.getWrappedMethodInfo());

        originalHandler.handleRequest(undertowRequest);

      } catch (Exception e) {
        e.getStackTrace();
        Rethrower.rethrow(e);
      } finally {
        // Runs whether the handler completes or throws, and also when fireBeforeRequest throws.
        reqint.fireRequestFinally(context);
      }
    } else {
      originalHandler.handleRequest(undertowRequest);
    }
    return false;
  }

}
