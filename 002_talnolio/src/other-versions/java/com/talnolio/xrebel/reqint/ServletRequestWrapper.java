/*
 * Exposes a servlet-style request API over an untyped request object, calling the like-named
 * methods on it by reflection through a CachingReflectionProxy. Besides plain pass-through
 * getters, it gathers all headers and all parameters into maps of string lists.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServletRequestWrapper {

  protected static final Logger log = LoggerFactory.getLogger("XRebel");

  private final Object target;
  /**
   * Each wrapper owns its proxy, but resolved methods are cached per target class across all
   * proxies.
   */
  private final CachingReflectionProxy proxy;

  /**
   * Each constant's name() is the exact method name invoked on the target, so renaming a constant
   * changes which method is called.
   */
  private enum SupportedMethods {
    getMethod,
    getRequestURI,
    getRequestURL,
    getContextPath,
    getRemoteAddr,
    getHeader,
    getHeaders,
    getAttribute,
    getHeaderNames,
    getParameterMap,
    getCharacterEncoding,
    getContentType,
    getContentLength
  }

  public ServletRequestWrapper(Object o) {
    target = o;
    proxy = new CachingReflectionProxy(o);
  }

  public String getMethod() {
    return (String) proxy.call(SupportedMethods.getMethod);
  }

  public String getRequestURI() {
    return (String) proxy.call(SupportedMethods.getRequestURI);
  }

  public StringBuffer getRequestURL() {
    return (StringBuffer) proxy.call(SupportedMethods.getRequestURL);
  }

  public String getContextPath() {
    return (String) proxy.call(SupportedMethods.getContextPath);
  }

  public String getRemoteAddr() {
    return (String) proxy.call(SupportedMethods.getRemoteAddr);
  }

  public String getHeader(String header) {
    // The String parameter type is needed for the proxy to find the one-argument method.
    return (String) proxy.call(SupportedMethods.getHeader, new Class[]{String.class}, header);
  }

  @SuppressWarnings("unchecked")
  public Enumeration<String> getHeaders(String name) {
    return (Enumeration<String>) proxy.call(SupportedMethods.getHeaders, new Class[]{String.class}, name);
  }

  public String getAttribute(String attribute) {
    Object result = proxy.call(SupportedMethods.getAttribute, new Class[]{String.class}, attribute);
    // A non-null attribute of any type comes back as its toString() text, e.g. an Integer 42 as
    // "42".
    if (result == null) return null;

    return result.toString();
  }

  @Override
  public String toString() {
    // Prints the target's class, its hash code in hex and its own toString().
    return String.format("ServletRequestWrapper(%s@%s - %s)", target.getClass(), Integer.toHexString(target.hashCode()), target);
  }

  @SuppressWarnings("unchecked")
  public Map<String, List<String>> getHeaders() {
    // Header names come from getHeaderNames, and each name's values are read with getHeaders(name)
    // and copied into a list; a name whose values are null is left out, and a null name
    // enumeration gives an empty map.
    Enumeration<String> headerNamesEnum = (Enumeration<String>) proxy.call(SupportedMethods.getHeaderNames);
    Map<String, List<String>> headers = Collections.synchronizedMap(new HashMap<String, List<String>>());
    if (headerNamesEnum != null) {
      while (headerNamesEnum.hasMoreElements()) {
        String headerName = headerNamesEnum.nextElement();
        Enumeration<String> values = getHeaders(headerName);
        if (values != null)
          headers.put(headerName, Collections.list(values));
      }
    }
    return headers;
  }


  @SuppressWarnings("unchecked")
  public Map<String, List<String>> getParameters() {
    // Each non-null value array becomes an Arrays.asList view, a fixed-size list backed by that
    // array; null arrays are skipped, and a null map gives an empty result.
    Map<String, String[]> parameterMap = ( Map<String, String[]>) proxy.call(SupportedMethods.getParameterMap);
    Map<String, List<String>> parameters = Collections.synchronizedMap(new HashMap<String, List<String>>());
    if (parameterMap != null) {
      for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
        if (e.getValue() != null)
          parameters.put(e.getKey(), Arrays.asList(e.getValue()));
      }
    }
    return parameters;
  }

  public String getCharacterEncoding() {
    return (String) proxy.call(SupportedMethods.getCharacterEncoding);
  }

  public String getContentType() {
    return (String) proxy.call(SupportedMethods.getContentType);
  }

  public int getContentLength() {
    // The boxed result is unboxed to int.
    return (Integer) proxy.call(SupportedMethods.getContentLength);
  }
}
