/*
 * Supplies a fixed context path and name to the request integration, with an attribute store and
 * no resources. The no-argument constructor uses empty strings for both. Attributes live in one
 * static map, so every instance sees the same values whatever its path.
 */
package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PseudoServletContext implements XrServletContext {

  private final String contextPath;
  private final String contextName;

  /**
   * Static, so two contexts with different paths read and overwrite each other's attributes.
   */
  private static final Map<String, Object> attributes = new HashMap<String, Object>();

  public PseudoServletContext(String contextPath, String contextName) {
    this.contextPath = contextPath;
    this.contextName = contextName;
  }

  /**
   * Context with an empty path and name.
   */
  public PseudoServletContext() {
    this.contextPath = "";
    this.contextName = "";
  }

  public String getContextPath() {
    return contextPath;
  }

  public String getServletContextName() {
    return contextName;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /**
   * No resource lookup resolves: this method, getResourcePaths and getResourceAsStream all return
   * null.
   */
  public URL getResource(String path) throws MalformedURLException {
    return null;
  }

  public Set<String> getResourcePaths(String realPath) {
    return null;
  }

  public InputStream getResourceAsStream(String path) {
    return null;
  }

}
