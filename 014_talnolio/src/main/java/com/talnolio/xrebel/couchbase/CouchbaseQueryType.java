/*
 * Kinds of recorded Couchbase call; generalType groups simbaquery, get and remove with n1ql.
 */
package com.talnolio.xrebel.couchbase;

public enum CouchbaseQueryType {
  n1ql("n1ql"),
  simbaquery("n1ql"),
  mapreduce("mapreduce"),
  spatial("spatial"),
  get("n1ql"),
  remove("n1ql"),
  fullTextSearch("fullTextSearch"),
  bucket("bucket");

  public final String generalType;

  private CouchbaseQueryType(String generalType) {
    this.generalType = generalType;
  }

}
