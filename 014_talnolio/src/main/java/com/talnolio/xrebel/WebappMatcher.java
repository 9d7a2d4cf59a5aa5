/*
 * Single-method test that DisabledWebappMatcher runs against a servlet context.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

/**
 * Matches web-apps.
 */
public interface WebappMatcher {

  public boolean matches(XrServletContext ctx);
}
