/*
 * Servlet-style response view that combines the basic response operations with interceptor access
 * and adds commit state, a writer, redirects and header lookup.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;

import java.io.IOException;
import java.io.PrintWriter;

public interface XrHttpServletResponse extends HttpServletResponseInterceptorProvider, XrHttpIntegrationResponse {

  boolean isCommitted();

  PrintWriter getWriter() throws IOException;

  public void sendRedirect(String path) throws IOException;

  public void setXRebelInterceptor(HttpServletResponseInterceptor interceptor);

  String getHeader(String name);
}
