/*
 * Adapts an untyped Grizzly request object to the servlet-style request interface by forwarding
 * each call through a CachingReflectionProxy. Most methods pass an enum constant and, where
 * needed, the parameter types that pick the overload. getServletPath, getPathInfo and
 * setCharacterEncoding pass plain string names instead. Results are cast or converted to the
 * interface types: StringBuilder becomes StringBuffer, Reader becomes BufferedReader, Iterable
 * becomes Enumeration, and a null parameter map becomes an empty map. The interceptor is only
 * stored and returned for the request integration.
 */
package com.talnolio.xrebel.reqint.sdk.grizzly;

import static com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyRequestWrapper.RequestMethods.*;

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
   * Each constant's name is the request method it stands for and is handed to the proxy in place
   * of a string name.
   */
  enum RequestMethods {
    getRequestURI,
    getQueryString,
    getRequestURL,
    getRequest,
    getAttributes,
    getAttribute,
    setAttribute,
    getParameter,
    getContextPath,
    getReader,
    getMethod,
    getHeader,
    getContentType,
    getCharacterEncoding,
    getContentLength,
    getRemoteAddr,
    getHeaders,
    getHeaderNames,
    getParameterMap,
    getSession,
    getLocalPort
  }


  /**
   * Created per wrapper, so whatever the proxy caches lives only as long as this wrapper.
   */
  private CachingReflectionProxy proxy;
  private HttpServletRequestInterceptor requestInterceptor;

  public GrizzlyRequestWrapper(Object realRequest) {
    this.proxy = new CachingReflectionProxy(realRequest);
  }

  @Override
  public String getRequestURI() {
    return (String) this.proxy.call(getRequestURI);
  }

  @Override
  public String getQueryString() {
    return (String) this.proxy.call(getQueryString);
  }

  @Override
  public StringBuffer getRequestURL() {
    // The underlying call must return a StringBuilder, or the cast throws. Copying it into a
    // StringBuffer meets the interface's return type.
    return new StringBuffer((StringBuilder) this.proxy.call(getRequestURL));
  }

  @Override
  public Object getAttribute(String name) {
    // When the underlying getRequest returns null, null is returned and getAttribute is never
    // called.
    if (this.proxy.call(getRequest) == null) {
      return null;
    }
    else {
      return this.proxy.call(getAttribute, new Class[]{String.class}, name);
    }
  }

  @Override
  public void setAttribute(String name, Object object) {
    this.proxy.call(setAttribute, new Class[]{String.class, Object.class}, name, object);
  }

  @Override
  public String getParameter(String name) {
    return (String) this.proxy.call(getParameter, new Class[]{String.class}, name);
  }

  @Override
  public String getContextPath() {
    return (String) this.proxy.call(getContextPath);
  }

  @Override
  public BufferedReader getReader() throws IOException {
    return new BufferedReader((Reader) this.proxy.call(getReader));
  }

  @Override
  public String getMethod() {
    // toString accepts a non-String result. A null result throws NullPointerException.
    return this.proxy.call(getMethod).toString();
  }

  @Override
  public String getHeader(String name) {
    return (String) this.proxy.call(getHeader, new Class[]{String.class}, name);
  }

  @Override
  public String getContentType() {
    return (String) this.proxy.call(getContentType);
  }

  @Override
  public String getCharacterEncoding() {
    return (String) this.proxy.call(getCharacterEncoding);
  }

  @Override
  public int getContentLength() {
    // Unboxing a null result here, or in getLocalPort, throws NullPointerException.
    return (Integer) this.proxy.call(getContentLength);
  }

  @Override
  public String getRemoteAddr() {
    return (String) this.proxy.call(getRemoteAddr);
  }

  @Override
  public int getLocalPort() {
    return (Integer) this.proxy.call(getLocalPort);
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    // A null header lookup yields null rather than an empty enumeration.
    return toEnumeration(this.proxy.call(getHeaders, new Class[]{String.class}, name));
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return toEnumeration(this.proxy.call(getHeaderNames));
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    Map result = (Map) this.proxy.call(getParameterMap);
    if (result == null) {
      result = new HashMap<String, String[]>();
    }
    return result;
  }

  public XrHttpSession getSession(boolean create) {
    // Boolean.TYPE selects the primitive boolean parameter. The result must already be an
    // XrHttpSession, or the cast throws.
    return (XrHttpSession) this.proxy.call(getSession, new Class[]{Boolean.TYPE}, create);
  }

  @Override
  public void setXRebelInterceptor(HttpServletRequestInterceptor requestInterceptor) {
    this.requestInterceptor = requestInterceptor;
  }

  @Override
  public HttpServletRequestInterceptor getXRebelInterceptor() {
    return requestInterceptor;
  }

  @Override
  public String getServletPath() {
    // Looked up by string name, with no enum constant for it.
    return (String) this.proxy.call("getServletPath");
  }

  @Override
  public String getPathInfo() {
    return (String) this.proxy.call("getPathInfo");
  }

  @Override
  public void setCharacterEncoding(String encoding) {
    this.proxy.call("setCharacterEncoding", new Class[]{String.class}, encoding);
  }

  /**
   * Null stays null. Any other value must be Iterable, or the cast throws ClassCastException.
   */
  private Enumeration<String> toEnumeration(Object stuff) {
    Enumeration<String> result;
    if (stuff == null) {
      result = null;
    } else {
      Iterable<String> values = (Iterable<String>) stuff;
      result = new EnumerationConverter(values.iterator());
    }
    return result;
  }

}
