/*
 * Normalizes a Couchbase endpoint string in three steps. First it lowercases the string and trims
 * tabs, spaces and slashes, then it makes sure there is a scheme, and finally it appends the
 * default port when none is present.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class CouchbaseUrls {

  private static final Pattern hostPortPattern = Pattern.compile("^.+\\:\\d+.*$");
  
  public static String normalizeEndpoint(String url, int defaultPort) {
    return withPort(withScheme(cleanHost(url)), defaultPort);
  }
  
  private static String cleanHost(String host) {
    host = StringUtils.trimChars(host.toLowerCase(Locale.ENGLISH), "\t /");
    return host;
  }
  
  private static String withPort(String host, int defaultPort) {
    if (!hostPortPattern.matcher(host).matches()) {
      return host + ":" + defaultPort;
    }
    return host;
  }
  
  private static String withScheme(String host) {
    int schemeEnd = schemeEnd(host);
    if (schemeEnd == -1) return "http://" + host;
    String withoutScheme = host.substring(0, schemeEnd);
    return schemeFor(withoutScheme) + host.substring(schemeEnd);
  }
  
  private static int schemeEnd(String url) {
    int end = url.indexOf('/');
    // A first slash at the very end, or an empty string, counts as having no scheme. Otherwise end
    // steps past the run of slashes to the index where the host starts, and with no slash at all
    // it stays at -1.
    if (end == url.length() - 1) return -1;
    while (end > -1 && end < url.length() && url.charAt(end) == '/') end++;
    return end;
  }
  
  // Picks whichever scheme the given prefix resembles most
  private static String schemeFor(String hostWOScheme) {
    // On a tie the comparison is >=, so http wins.
    return similarity(hostWOScheme, "http://") >= similarity(hostWOScheme, "https://") ? "http://" : "https://";
  }
  
  // Edit-distance based similarity between 0.0 and 1.0
  private static double similarity(String first, String second) {
    if (first == null && second == null) {
      return 1.0; 
    } else if (first == null || second == null) {
      return 0.0;
    }
    int longestLen = Math.max(first.length(), second.length());
    if (longestLen == 0) {
      return 1.0; 
    } else {
      return (longestLen - StringUtils.levenshteinDistance(first, second)) / (double) longestLen;
    }
    
  }
  
}
