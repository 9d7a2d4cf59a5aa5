/*
 * Accepts a context whose servlet context name equals the stored name exactly, case included; a
 * null context name never matches. DisabledWebappMatcher builds it from quoted deployment lines.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Matches web-apps by their name.
 */
public class WebappNameMatcher implements WebappMatcher {

  private final String name;

  public WebappNameMatcher(String name) {
    this.name = name;
  }

  @Override
  public boolean matches(XrServletContext ctx) {
    String ctxName = ctx.getServletContextName();

    if (ctxName != null && ctxName.equals(name)) {
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    return String.format("WebappNameMatcher('%s')", name);
  }
}
