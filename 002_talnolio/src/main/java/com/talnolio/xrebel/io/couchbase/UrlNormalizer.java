package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.StringUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class UrlNormalizer {
  public static String normalizeEndpoint(String url, int port) {
    String noSlashesOrSchemeUrl = cleanEndpoint(url);

    String url0 = ensureScheme(noSlashesOrSchemeUrl);

    return appendPortIfMissing(url0, port);
  }

  private static String cleanEndpoint(String url) {
    String lowercaseUpper = url.toLowerCase(Locale.ENGLISH);
    String noSlashUrl = StringUtils.stripChars(lowercaseUpper, "\t /");

    return noSlashUrl;
  }

  private static String appendPortIfMissing(String someUrl, int port) {
    if (!hostPortPattern.matcher(someUrl).matches()) {
      return someUrl + ":" + port;
    }

    return someUrl;
  }

  private static String ensureScheme(String someUrl) {
    int index = findAuthorityStart(someUrl);

    if (index == -1) {
      return "http://" + someUrl;
    } else {
      String prefix = someUrl.substring(0, index);
      String suffix = someUrl.substring(index);

      return pickScheme(prefix) + suffix;
    }
  }

  /**
   * Returns the index just past the first run of slashes, or -1 when there is no slash or the
   * first slash is the last character.
   */
  private static int findAuthorityStart(String someUrl) {
    int index = someUrl.indexOf('/');

    if (index == someUrl.length() - 1) {
      return -1;
    }

    while (index > -1 && index < someUrl.length() && someUrl.charAt(index) == '/') {
      index += 1;
    }

    return index;
  }

  private static String pickScheme(String incompleteScheme) {
    double httpScore = similarity(incompleteScheme, "http://");
    double httpsScore = similarity(incompleteScheme, "https://");

    if (httpScore >= httpsScore)
      return "http://";
    else
      return "https://";
  }

  private static double similarity(String a, String b) {
    if (a == null && b == null)
      return 1d;

    if (a == null || b == null)
      return 0d;

    int maxlength = Math.max(a.length(), b.length());

    if (maxlength == 0)
      return 1d;
    else return (maxlength - StringUtils.editDistance(a, b)) / (double) maxlength;
  }

  private static final Pattern hostPortPattern = Pattern.compile("^.+\\:\\d+.*$");
}
