/*
 * Wraps a NamePatternMatchMap built from a list of patterns and reports whether a name matches any
 * of them.
 */
package com.talnolio.xrebel.util.filters;

import java.util.List;

public class RegexMatchingFilter {

  private final NamePatternMatchMap<Void> namePatternSet;

  public RegexMatchingFilter(List<String> filters) {
    namePatternSet = NamePatternMatchMap.fromList(filters);
  }

  public boolean matches(String packageName) {
    return namePatternSet.contains(packageName);
  }

}
