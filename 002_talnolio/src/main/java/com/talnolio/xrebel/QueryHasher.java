package com.talnolio.xrebel;

/**
 * Short hash of a query's text, so that runs of the same query can be grouped; null stays null.
 */
public final class QueryHasher {

  private QueryHasher() {
  }

  public static String hash(String query) {
    // Hex form of String.hashCode(), so two different query texts can share one hash.
    return query != null ? Integer.toHexString(query.hashCode()) : null;
  }
}
