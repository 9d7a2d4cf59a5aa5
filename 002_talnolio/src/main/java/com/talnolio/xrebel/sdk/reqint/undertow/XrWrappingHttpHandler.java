/*
 * Runs a wrapped handler inside request events when it is given a servlet-style context, and
 * otherwise passes straight through. The boolean result is true only when the raw-request event
 * claims the request, in which case the original handler is skipped.
 */
package com.talnolio.xrebel.sdk.reqint.undertow;

import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class XrWrappingHttpHandler {

	private final RequestIntegration reqint = RequestIntegrationFactory.getInstance();

	private final XrServletContext context;
	private final XrHttpHandler originalHandler;
	private final Object request;
	private final Object response;

	public XrWrappingHttpHandler(XrHttpHandler originalHandler, Object _context, Object request, Object response) {
		this.originalHandler = originalHandler;
		// Any other context type, including null, turns off event firing for this instance.
		this.context = (_context instanceof XrServletContext) ? (XrServletContext) _context : null;
		this.request = request;
		this.response = response;
	}

	public boolean handleRequest(Object exchange) {
		if (context != null) {
			// A true result means the integration answered the request itself.
			if (reqint.fireRawRequest(context, request, response)) {
				return true;
			}
			try {
				reqint.fireBeforeRequest(context, request, originalHandler.getWrappedMethodInfo());
				originalHandler.handleRequest(exchange);
				return false;
			} catch (Exception e) {
				e.getStackTrace();
				Rethrower.rethrow(e);
			} finally {
				// Runs whether the handler returns or throws, including when the exception is
				// rethrown.
				reqint.fireRequestFinally(context);
			}
		} else {
			originalHandler.handleRequest(exchange);
		}
		return false;
	}

}
