/*
 * Reads an HTTP request object of unknown type by invoking its servlet-style methods through a
 * CachingReflectionProxy, using the enum constants to name each call. Simple getters cast the
 * proxy's result to the expected type. getHeaders() and getParameters() copy the request's data
 * into new synchronized maps of lists, so callers get map and list types instead of enumerations
 * and arrays.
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

public class ServletRequestWrapper {

  protected static final Logger logger = LoggerFactory.getLogger("XRebel");
  
  /**
   * Each constant is spelled exactly like the request method it stands for, and it is the only
   * handle passed to the proxy for that call.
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
    getContentLength,
  }

  private final Object target;

  /**
   * Built once per wrapper, so every getter on this wrapper goes through the same proxy instance.
   */
  private final CachingReflectionProxy proxy;
  
  public ServletRequestWrapper(Object target) {
    this.target = target;
    
    proxy = new CachingReflectionProxy(target);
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

  /**
   * The parameter type array picks the one-argument String overload of the target method.
   */
  public String getHeader(String name) {    
    return (String) proxy.call(SupportedMethods.getHeader, new Class<?>[]{String.class}, name);
  }

  public Enumeration<String> getHeaders(String name) {
    return (Enumeration<String>) proxy.call(SupportedMethods.getHeaders, new Class<?>[]{String.class}, name);
  }
  
  /**
   * Any non-null attribute is turned into text with its own toString; a missing attribute stays
   * null.
   */
  public String getAttribute(String name) {
    Object result = proxy.call(SupportedMethods.getAttribute, new Class<?>[]{String.class}, name);
    if (result == null) return null;

    return result.toString();
  }
  
  @Override
  public String toString() {
    // Shows the target's class, its hashCode in hex and its own toString, so wrappers of different
    // requests can be told apart in logs.
    return String.format("ServletRequestWrapper(%s@%s - %s)", target.getClass(), Integer.toHexString(target.hashCode()), target);
  }

  /**
   * Walks the header names and fetches all values for each one through getHeaders(name). A null
   * name enumeration gives an empty map, and a name whose values come back null is left out.
   * Collections.list copies each value enumeration into its own list.
   */
  public Map<String, List<String>> getHeaders() {
    Enumeration<String> headerNames = (Enumeration<String>)proxy.call(SupportedMethods.getHeaderNames);
    
    Map<String, List<String>> headers = Collections.synchronizedMap(new HashMap<String, List<String>>());
    
    if (headerNames != null) {
      while (headerNames.hasMoreElements()) {
        String headerName = headerNames.nextElement();
        Enumeration<String> headerValues = getHeaders(headerName);
        if (headerValues != null) {
          headers.put(headerName, Collections.list(headerValues));
        }
      }
    }
    
    return headers;
  }
  
  /**
   * Arrays.asList gives a fixed-size list view over the request's own array, so values are not
   * copied. Keys whose array is null are skipped, and a null map gives an empty result.
   */
  public Map<String, List<String>> getParameters() {
    Map<String, String[]> parameterMap = (Map<String, String[]>)proxy.call(SupportedMethods.getParameterMap);
    
    Map<String, List<String>> parameters = Collections.synchronizedMap(new HashMap<String, List<String>>());
    
    if (parameterMap != null) {
      for (Map.Entry<String, String[]> entry: parameterMap.entrySet()) {
        if (entry.getValue() != null) {
          parameters.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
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
    // The proxied call has to return an Integer for the cast and unboxing to succeed.
    return ((Integer)proxy.call(SupportedMethods.getContentLength)).intValue();
  }
}
