/*
 * Immutable pair of a view's map and reduce strings.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public class CouchbaseViewDef
{

  public final String map;
  public final String reduce;

  public CouchbaseViewDef(String map, String reduce)
  {
    this.map= map;
    this.reduce= reduce;
  }

}
