/*
 * Holds a view's map and reduce definitions as two final strings.
 */
package com.talnolio.xrebel.couchbase.sdk;

public class CouchbaseViewDef {
  public final String map;
  public final String reduce;

  public CouchbaseViewDef(String map, String reduce) {
    this.map = map;
    this.reduce = reduce;
  }
}
