/*
 * Reads servlet request data from an object whose type is not known at compile time, through a
 * CachingReflectionProxy built over that object. Each accessor passes one constant of the private
 * method enum to the proxy and casts the returned Object. Accessors whose method takes a name also
 * pass the String parameter type and the name. The two map builders walk the header names and the
 * parameter map and turn their values into lists. On any exception they fall back to an empty map.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a request object from any Java servlet container and reads its data through reflection.
 */
public class ServletRequestWrapper {
  protected static final Logger log = LoggerFactory.getLogger("XRebel");

  /**
   * Each constant is spelled exactly like the servlet method whose result the matching wrapper
   * method returns.
   */
  private static enum SupportedMethods {
    getMethod,
    getRequestURI,
    getRequestURL,
    getContextPath,
    getRemoteAddr,
    getHeader,
    getHeaders,
    getAttribute, getHeaderNames,
    getParameterMap,
    getCharacterEncoding,
    getContentType,
    getContentLength,
    getLocalPort,
  }

  private final Object target;

  private final CachingReflectionProxy proxy;

  public ServletRequestWrapper(Object target) {
    this.target = target;
    proxy = new CachingReflectionProxy(target);
  }

  /**
   * ServletRequest.getMethod(), converted to a String
   */
  public String getMethod() {
    // The result is converted with toString rather than cast, so a non-String return still gives a
    // string, while null passes through as null.
    Object result = proxy.call(SupportedMethods.getMethod);
    if (result == null) return null;

    return result.toString();
  }

  /**
   * ServletRequest.getRequestURI()
   */
  public String getRequestURI() {
    return (String) proxy.call(SupportedMethods.getRequestURI);
  }

  /**
   * ServletRequest.getRequestURL()
   */
  public StringBuffer getRequestURL() {
    return (StringBuffer) proxy.call(SupportedMethods.getRequestURL);
  }

  /**
   * ServletRequest.getContextPath()
   */
  public String getContextPath() {
    return (String) proxy.call(SupportedMethods.getContextPath);
  }

  /**
   * ServletRequest.getRemoteAddr()
   */
  public String getRemoteAddr() {
    return (String) proxy.call(SupportedMethods.getRemoteAddr);
  }

  /**
   * @return the value of the first matching header, or null if no match
   */
  public String getHeader(String name) {
    // The parameter types are given alongside the argument, describing the one-String-argument
    // signature to call.
    return (String) proxy.call(SupportedMethods.getHeader, new Class<?>[] {String.class}, name);
  }

  /**
   * ServletRequest.getLocalPort()
   */
  public Integer getLocalPort() {
    return (Integer) proxy.call(SupportedMethods.getLocalPort);
  }

  /**
   * @return the values of the headers with the given name, or null if no headers are found
   */
  @SuppressWarnings("unchecked")
  public Enumeration<String> getHeaders(String name) {
    return (Enumeration<String>) proxy.call(SupportedMethods.getHeaders, new Class<?>[] {String.class}, name);
  }

  /**
   * ServletRequest.getAttribute(...)
   */
  public String getAttribute(String name) {
    // Attribute values of any type come back as their toString form, and null stays null.
    Object result = proxy.call(SupportedMethods.getAttribute, new Class<?>[] {String.class}, name);
    if (result == null) return null;

    return result.toString();
  }

  @Override
  public String toString() {
    // The output includes the target's class and its hashCode in hex, so wrappers over different
    // requests print differently even when the target's own toString is alike.
    return String.format("ServletRequestWrapper(%s@%s - %s)", target.getClass(), Integer.toHexString(target.hashCode()), target);
  }

  /**
   *
   * @return map with header names as keys and values as a list
   */
  public Map<String, List<String>> getHeaders() {
    try {
      @SuppressWarnings("unchecked")
      Enumeration<String> headerNames = (Enumeration<String>) proxy.call(SupportedMethods.getHeaderNames);
      // The result is a synchronized map, so callers may read and update it from several threads.
      Map<String, List<String>> headerNamesMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
      if (headerNames != null) {
        while (headerNames.hasMoreElements()) {
          String headerName = headerNames.nextElement();
          // Each name is looked up again through the per-name getHeaders. Names whose enumeration
          // comes back null are skipped, not stored with an empty list.
          Enumeration<String> headers = getHeaders(headerName);
          if (headers != null) {
            // Collections.list copies the remaining values in order. For example, two Accept
            // headers give a two-element list.
            headerNamesMap.put(headerName, Collections.list(headers));
          }
        }
      }
      return headerNamesMap;
    } catch (Exception e) {
      // Any failure, including a ClassCastException from an unexpected return type, is logged and
      // gives an unmodifiable empty map, never a partial one.
      log.warn("Failed to get headers", e);
      return Collections.emptyMap();
    }
  }

  @SuppressWarnings("unchecked")
  public Map<String, List<String>> getParameters() {
    try {
      Map<String, String[]> params = (Map<String, String[]>) proxy.call(SupportedMethods.getParameterMap);
      Map<String, List<String>> paramsMap = Collections.synchronizedMap(new HashMap<String, List<String>>());
      if (params != null) {
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
          if (entry.getValue() != null) {
            // Arrays.asList wraps the container's array without copying, so the list is fixed-size
            // and backed by that array. Entries with a null value array are skipped.
            paramsMap.put(entry.getKey(), Arrays.asList(entry.getValue()));
          }
        }
      }
      return paramsMap;
    } catch (Exception e) {
      log.warn("Failed to get parameter map", e);
      return Collections.emptyMap();
    }
  }

  /**
   * ServletRequest.getCharacterEncoding()
   */
  public String getCharacterEncoding() {
    return (String) proxy.call(SupportedMethods.getCharacterEncoding);
  }

  /**
   * ServletRequest.getContentType()
   */
  public String getContentType() {
    return (String) proxy.call(SupportedMethods.getContentType);
  }

  /**
   * ServletRequest.getContentLength()
   */
  public int getContentLength() {
    return (Integer) proxy.call(SupportedMethods.getContentLength);
  }

}
