/*
 * Turns configuration entries into matchers and reports a servlet context as disabled when any
 * matcher accepts it; with no usable entries, nothing is disabled.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.ArrayList;
import java.util.List;

public class DisabledDeployments {
  private final List<WebappMatcher> matchers = new ArrayList<WebappMatcher>();

  public DisabledDeployments(List<String> entries) {
    for (String entry : entries) {
      // Entries starting with a slash match by path and fully double-quoted ones match by name;
      // every other entry is ignored.
      if (entry.startsWith("/")) {
        matchers.add(new WebappPathMatcher(entry));
      } else if (entry.startsWith("\"") && entry.endsWith("\"")) {
        matchers.add(new WebappNameMatcher(unquote(entry)));
      }
    }
  }

  public boolean isDisabled(XrServletContext ctx) {
    for (WebappMatcher matcher : matchers) {
      if (matcher.matches(ctx)) return true;
    }
    return false;
  }

  private String unquote(String quotedString) {
    // An entry of just two quote marks is shorter than three characters and keeps its quotes,
    // while the word shop in quotes becomes shop.
    if (quotedString == null || quotedString.length() < 3) {
      return quotedString;
    }
    return quotedString.substring(1, quotedString.length() - 1);
  }
}
