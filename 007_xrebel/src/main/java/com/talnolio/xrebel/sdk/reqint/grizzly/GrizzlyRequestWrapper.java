/*
 * Adapts a Grizzly request, held only as an Object, to XrHttpServletRequest by forwarding each
 * call through a CachingReflectionProxy keyed by RequestMethods constants. Most methods just cast
 * the proxy result. A few also adapt types: the request URL becomes a StringBuffer, header
 * iterables become Enumerations, and a null parameter map becomes an empty one. The interceptor is
 * local state on the wrapper and is never forwarded to the source request.
 */
package com.talnolio.xrebel.sdk.reqint.grizzly;

import com.talnolio.xrebel.reqint.CachingReflectionProxy;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class GrizzlyRequestWrapper implements XrHttpServletRequest {

  /**
   * Each constant is named after the request method it stands for and is the key passed to
   * proxy.call.
   */
  enum RequestMethods {
    getRequestURI, getQueryString, getRequestURL, getRequest, getAttributes, getAttribute, setAttribute, getParameter, getContextPath,
    getReader, getMethod, getHeader, getContentType, getCharacterEncoding, getContentLength, getRemoteAddr, getHeaders, getHeaderNames,
    getParameterMap, getSession
  }

  /**
   * Created once per wrapper; every forwarded call goes through it.
   */
  private CachingReflectionProxy proxy;
  /**
   * Only stored and returned by the interceptor accessors.
   */
  private HttpServletRequestInterceptor requestInterceptor;

  public GrizzlyRequestWrapper(Object source) {
    this.proxy = new CachingReflectionProxy(source);
  }

  @Override
  public String getRequestURI() {
    return (String) proxy.call(RequestMethods.getRequestURI);
  }

  @Override
  public String getQueryString() {
    return (String) proxy.call(RequestMethods.getQueryString);
  }

  @Override
  public StringBuffer getRequestURL() {
    // The source result is cast to StringBuilder and copied into a new StringBuffer, the type the
    // interface returns.
    return new StringBuffer((StringBuilder) proxy.call(RequestMethods.getRequestURL));
  }

  @Override
  public Object getAttribute(String name) {
    // getRequest is checked first; when it is null, the attribute lookup is skipped and null is
    // returned.
    final Object request = proxy.call(RequestMethods.getRequest);
    if (request == null) {
      return null;
    }
    // The parameter type array tells the proxy which signature to call.
    return proxy.call(RequestMethods.getAttribute, new Class[] {String.class}, name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    proxy.call(RequestMethods.setAttribute, new Class[] {String.class, Object.class}, name, value);
  }

  @Override
  public String getParameter(String key) {
    return (String) proxy.call(RequestMethods.getParameter, new Class[] {String.class}, key);
  }

  @Override
  public String getContextPath() {
    return (String) proxy.call(RequestMethods.getContextPath);
  }

  @Override
  public BufferedReader getReader() throws IOException {
    // Each call wraps the source reader in a new BufferedReader.
    return new BufferedReader((Reader) proxy.call(RequestMethods.getReader));
  }

  @Override
  public String getMethod() {
    // Uses toString rather than a cast, so the source may return a non-String value.
    return proxy.call(RequestMethods.getMethod).toString();
  }

  @Override
  public String getHeader(String name) {
    return (String) proxy.call(RequestMethods.getHeader, new Class[] {String.class}, name);
  }

  @Override
  public String getContentType() {
    return (String) proxy.call(RequestMethods.getContentType);
  }

  @Override
  public String getCharacterEncoding() {
    return (String) proxy.call(RequestMethods.getCharacterEncoding);
  }

  @Override
  public int getContentLength() {
    // The Integer result is unboxed to int.
    return (Integer) proxy.call(RequestMethods.getContentLength);
  }

  @Override
  public String getRemoteAddr() {
    return (String) proxy.call(RequestMethods.getRemoteAddr);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Enumeration<String> getHeaders(String key) {
    Object headers = proxy.call(RequestMethods.getHeaders, new Class[] {String.class}, key);
    return toEnumeration(headers);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Enumeration<String> getHeaderNames() {
    return toEnumeration(proxy.call(RequestMethods.getHeaderNames));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String[]> getParameterMap() {
    Map<String, String[]> map = (Map<String, String[]>) proxy.call(RequestMethods.getParameterMap);
    // Callers never get null: a missing map is replaced by a new empty, mutable HashMap, and a
    // non-null map is returned as is.
    if (map == null) map = new HashMap<String, String[]>();
    return map;
  }

  public XrHttpSession getSession(boolean create) {
    // boolean.class selects the primitive getSession(boolean) signature, and the result is cast
    // directly to XrHttpSession.
    return (XrHttpSession) proxy.call(RequestMethods.getSession, new Class[] { boolean.class }, create);
  }

  @Override
  public void setXRebelInterceptor(HttpServletRequestInterceptor i) {
    this.requestInterceptor = i;
  }

  @Override
  public HttpServletRequestInterceptor getXRebelInterceptor() {
    return this.requestInterceptor;
  }

  @SuppressWarnings("unchecked")
  private Enumeration<String> toEnumeration(Object headers) {
    // Null stays null; any other value must be an Iterable and is wrapped through its iterator.
    if (headers == null) return null;
    return new EnumerationConverter(((Iterable) headers).iterator());
  }
}
