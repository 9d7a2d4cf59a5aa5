/*
 * Accepts a context whose context path equals the stored path exactly, so "/shop" does not match
 * "/shop/admin"; a null path never matches. DisabledWebappMatcher builds it from lines starting
 * with "/".
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Matches web-apps by their path.
 */
public class WebappPathMatcher implements WebappMatcher {

  private final String path;
  
  public WebappPathMatcher(String path) {
    this.path = path;
  }

  @Override
  public boolean matches(XrServletContext ctx) {
    String contextPath = ctx.getContextPath();

    if (contextPath != null && contextPath.equals(path)) {
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    return String.format("WebappPathMatcher('%s')", path);
  }
}
