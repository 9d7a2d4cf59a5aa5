package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class CouchbaseUrlNormalizer {

  private static final Pattern URL_PATTERN = Pattern.compile("^.+\\:\\d+.*$");

  public static String normalizeUrl(String url, int port) {
    return appendPort(addScheme(cleanUrl(url)), port);
  }

  private static String cleanUrl(String url) {
    return StringUtils.strip(url.toLowerCase(Locale.ENGLISH), "\t /");
  }

  private static String appendPort(String url, int port) {
    return !URL_PATTERN.matcher(url).matches() ? url + ":" + port : url;
  }

  private static String addScheme(String url) {
    int pathStart = findPathStart(url);
    return pathStart == -1 ? "http://" + url : schemeFor(url.substring(0, pathStart)) + url.substring(pathStart);
  }

  private static int findPathStart(String url) {
    int index = url.indexOf('/');

    if (index == url.length() - 1) {
      return -1;
    } else {
      // skip the run of slashes following the first one
      for (; index > -1 && index < url.length() && url.charAt(index) == '/'; ++index) {
        ;
      }

      return index;
    }
  }

  // picks the scheme that the given prefix resembles most
  private static String schemeFor(String actual) {
    String http = "http://";
    String https = "https://";
    // A tie goes to http.
    return similarity(actual, http) >= similarity(actual, https) ? http : https;
  }

  /**
   * Returns one minus the edit distance divided by the longer length, from 0.0 to 1.0.
   */
  private static double similarity(String s1, String s2) {
    if (s1 == null && s2 == null) {
      return 1.0D;
    } else if (s1 != null && s2 != null) {
      int biggerLength = Math.max(s1.length(), s2.length());
      if (biggerLength == 0) {
        return 1.0D;
      } else {
        int editDistance = StringUtils.getLevenshteinDistance(s1, s2);
        return (double) (biggerLength - editDistance) / biggerLength;
      }
    } else {
      return 0.0D;
    }
  }

}
