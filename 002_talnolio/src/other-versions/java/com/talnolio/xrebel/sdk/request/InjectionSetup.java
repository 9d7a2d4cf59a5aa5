/*
 * Hook that receives the servlet context plus request and response wrappers and returns nothing;
 * one implementation does nothing at all.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public interface InjectionSetup {

  void handleInjection(XrServletContext context, XrHttpServletRequest request, XrHttpServletResponse response);

}
