/*
 * Exposes the interceptor attached to a servlet response; XrHttpServletResponse extends this
 * interface.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;

public interface HttpServletResponseInterceptorProvider {

  public HttpServletResponseInterceptor getXRebelInterceptor();

}
