/*
 * Removes ';' parameters from each path segment of a URI and collapses repeated slashes. It keeps
 * any '?' suffix that comes after a segment's ';', and keeps a leading or trailing slash only
 * where the input has one.
 */
package com.talnolio.xrebel.util;

import java.util.StringTokenizer;

public class UriUtils {
  /**
   * Strips the path "params" from a URI.
   * <br>
   * Example input/outputs:<br>
   * <code>/something/here; --> /something/here</code><br>
   * <code>/something/; --> /something/</code><br>
   * <code>/something; --> /something</code>
   */
  public static String stripUriPathParameters(String uri) {
    if (uri == null) {
      return null;
    }
    // A URI with no ';' and no '//' cannot change, and this return also keeps an empty string away
    // from charAt(0).
    if (uri.indexOf(';') < 0 && uri.indexOf("//") < 0) { // quick return
      return uri;
    }
    StringTokenizer st = new StringTokenizer(uri, "/");
    StringBuilder result = new StringBuilder(uri.length());
    if (uri.charAt(0) == '/') {
      result.append('/');
    }
    while (st.hasMoreTokens()) {
      String seg = st.nextToken();
      result.append(getSegment(seg))
            .append(getQuestionSuffix(seg))
            .append('/');
    }
    // For example, /a;x//b gives the tokens a;x and b, which build /a/b/; the input ends in b, so
    // the result is /a/b.
    if (uri.charAt(uri.length() - 1) != '/') {  // remove the trailing slash that we've just added
      result.deleteCharAt(result.length() - 1);
    }
    return result.toString();
  }

  private static String getSegment(String seg) {
    int idx = seg.indexOf(';');
    if (idx >= 0) {
      return seg.substring(0, idx);
    }
    return seg;
  }

  private static String getQuestionSuffix(String seg) {
    int idx = seg.indexOf('?');
    int semi = seg.indexOf(';');
    if (idx >= 0 && semi >= 0 && semi < idx) {
      return seg.substring(idx);
    }
    return "";
  }
}
