/*
 * Builds one matcher per usable deployment line and reports a context as disabled when any matcher
 * accepts it. Lines that neither start with "/" nor are wrapped in double quotes are ignored, and
 * an empty list matches nothing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches web-apps that are specified as disabled.
 */
public class DisabledWebappMatcher  {

  private final List<WebappMatcher> matchers = new ArrayList<WebappMatcher>();

  public DisabledWebappMatcher(List<String> deployments) {
    for(String deployment : deployments) {
      if (deployment.startsWith("/")) {
        matchers.add(new WebappPathMatcher(deployment));
      }
      else if (deployment.startsWith("\"") && deployment.endsWith("\"")) {
        matchers.add(new WebappNameMatcher(stripQuotes(deployment)));
      }
    }
  }

  public boolean matches(XrServletContext ctx) {
    for(WebappMatcher matcher : matchers) {
      if (matcher.matches(ctx)) {
        return true;
      }
    }

    return false;
  }

  private String stripQuotes(String quotedString) {
    // "\"shop\"" becomes "shop"; a lone quote character passes the constructor's test but, at
    // length 1, is kept as is.
    if (quotedString != null && quotedString.length() >= 3) {
      return quotedString.substring(1, quotedString.length() - 1);
    } else {
      return quotedString;
    }
  }
}
