/*
 * Contract shared by both wrapping handlers: run an exchange, and expose the root method info used
 * when request events start.
 */
package com.talnolio.xrebel.sdk.reqint.undertow;

import com.talnolio.xrebel.sdk.request.RootMethodInfo;

public interface XrHttpHandler {
	
	void handleRequest(Object exchange);
	RootMethodInfo getWrappedMethodInfo();
	
}
