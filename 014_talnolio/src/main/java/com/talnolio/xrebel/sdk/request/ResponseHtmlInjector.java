/*
 * Per-request hooks: a yes/no inject check, the HTML string for a given class name, and an
 * onInjected notification.
 */
package com.talnolio.xrebel.sdk.request;

import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;

public interface ResponseHtmlInjector {

  boolean shouldInject(XrHttpServletRequest request);

  String getHtmlToInject(XrHttpServletRequest request, String className);

  void onInjected(XrHttpServletRequest request);

}
