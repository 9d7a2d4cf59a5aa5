package com.talnolio.jrebel.support.resource.virtual.pattern;

/**
 * Ant-style path patterns: '?' one character, '*' any characters within one path segment, '**' any
 * number of segments. Separators are '/'.
 */
public class AntPathMatcher {

  public boolean match(String pattern, String path) {
    String[] p = tokenize(pattern);
    String[] s = tokenize(path);
    return matchSegments(p, 0, s, 0);
  }

  private static String[] tokenize(String text) {
    // Backslashes count as separators and leading slashes are dropped. So "/a/b" and "a\b" give
    // the same segments, and repeated slashes count once.
    String t = text.replace('\\', '/');
    while (t.startsWith("/")) {
      t = t.substring(1);
    }
    // Empty or all-slash text has no segments, which only matches a pattern of nothing but "**".
    return t.isEmpty() ? new String[0] : t.split("/+");
  }

  private static boolean matchSegments(String[] p, int pi, String[] s, int si) {
    if (pi == p.length) {
      return si == s.length;
    }
    if (p[pi].equals("**")) {
      for (int k = si; k <= s.length; k++) {
        if (matchSegments(p, pi + 1, s, k)) {
          return true;
        }
      }
      return false;
    }
    return si < s.length && matchSegment(p[pi], 0, s[si], 0) && matchSegments(p, pi + 1, s, si + 1);
  }

  private static boolean matchSegment(String p, int pi, String s, int si) {
    if (pi == p.length()) {
      return si == s.length();
    }
    char c = p.charAt(pi);
    if (c == '*') {
      // '*' backtracks the same way but never crosses a separator, since segments are split first.
      for (int k = si; k <= s.length(); k++) {
        if (matchSegment(p, pi + 1, s, k)) {
          return true;
        }
      }
      return false;
    }
    return si < s.length() && (c == '?' || c == s.charAt(si)) && matchSegment(p, pi + 1, s, si + 1);
  }
}
