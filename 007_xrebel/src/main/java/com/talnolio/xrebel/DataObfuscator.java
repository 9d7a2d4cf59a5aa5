/*
 * Replaces sensitive text with a marker holding the hex of String.hashCode when enabled, and
 * returns the input unchanged when disabled. Queries get their leading statement keyword added to
 * the marker's type, and URLs keep their XRebel path part readable while only the part before it
 * is hashed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.Arrays;
import java.util.List;

public class DataObfuscator {
  /**
   * Compared as lowercase prefixes, so a query that starts with "SELECT" in capitals gets no
   * keyword.
   */
  private static final List<String> queryKeywords = Arrays.asList("select", "insert", "update", "delete");

  private final boolean enabled;

  @Inject
  public DataObfuscator(RebelConfiguration conf) {
    this(conf.obfuscationEnabled);
  }

  public DataObfuscator(boolean enabled) {
    this.enabled = enabled;
  }

  public String obfuscate(String sensitiveData, String type) {
    if (!enabled || sensitiveData == null) return sensitiveData;
    String hashed = hashText(sensitiveData);
    return String.format("<obfuscated %s %s>", type, hashed);
  }

  public String obfuscateQuery(String originalQuery, String type) {
    if (!enabled) return originalQuery;
    String queryType = describeQuery(originalQuery, type);
    return obfuscate(originalQuery, queryType + " query");
  }

  private String describeQuery(String query, String type) {
    String foundQryType = findQueryKeyword(query);
    if (foundQryType.length() > 0) {
      return type + " " + foundQryType;
    }
    return type;
  }

  private String findQueryKeyword(String query) {
    if (query != null) {
      for (String qryType : queryKeywords) {
        String understandableQryType = qryType.trim().toLowerCase();
        if (query.startsWith(understandableQryType)) {
          return understandableQryType;
        }
      }
    }
    return "";
  }

  /**
   * Example: when xrebelPath is not found and the url ends in "/xrebel", the text before "/xrebel"
   * is hashed and "/xrebel" is appended after the marker.
   */
  public String obfuscateUrl(String url, String xrebelPath) {
    if (!enabled || url == null) return url;

    String regularPart = url;
    String xrebelPart = "";
    int xrebelPathIndex = url.indexOf(xrebelPath);
    if (xrebelPathIndex > -1) {
      regularPart = url.substring(0, xrebelPathIndex);
      xrebelPart = "/" + url.substring(xrebelPathIndex);
    } else if (url.endsWith("/xrebel")) {
      xrebelPart = "/xrebel";
      regularPart = url.substring(0, url.indexOf(xrebelPart));
    }
    String hashed = hashText(regularPart);
    return String.format("<obfuscated url %s>%s", hashed, xrebelPart);
  }

  private String hashText(String sensitiveData) {
    return Integer.toHexString(sensitiveData.hashCode());
  }

  public boolean isEnabled() {
    return enabled;
  }
}
