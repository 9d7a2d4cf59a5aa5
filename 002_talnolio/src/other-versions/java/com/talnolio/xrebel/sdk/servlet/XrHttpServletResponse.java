package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *
 * <em style="color: red">Should correspond to the same methods of {@link javax.servlet.http.HttpServletResponse}</em>
 *
 */
public interface XrHttpServletResponse {

  /**
   * Subset of HttpServletResponse methods; each should behave like the servlet method of the same
   * name.
   */
  void setContentType(String s);

  PrintWriter getWriter() throws IOException;

  void setHeader(String name, String value);

  void setContentLength(int i);

  void setStatus(int code);

  void sendRedirect(String s) throws IOException;

  boolean isCommitted();

  void reset();

  // these are not standard methods
  void setXRebelInterceptor(HttpServletResponseInterceptor interceptor);
  /**
   * The interceptor stored here is specific to this interface and has no servlet equivalent.
   */
  HttpServletResponseInterceptor getXRebelInterceptor();
}
