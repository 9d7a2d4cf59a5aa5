/*
 * Contract for handling a request through the servlet context, request and response wrappers,
 * returning a boolean whose meaning each implementation defines.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface InternalRequestHandler {

  boolean handle(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response);

}
