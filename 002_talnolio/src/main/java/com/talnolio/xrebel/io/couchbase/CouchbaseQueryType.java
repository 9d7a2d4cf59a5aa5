/*
 * Kinds of recorded Couchbase calls, each with the general type it reports; n1ql, simbaquery, get
 * and remove all report "n1ql".
 */
package com.talnolio.xrebel.io.couchbase;

public enum CouchbaseQueryType {
  n1ql("n1ql"),
  simbaquery("n1ql"),
  mapreduce("mapreduce"),
  spatial("spatial"),
  get("n1ql"),
  remove("n1ql"),
  fullTextSearch("fullTextSearch"),
  bucket("bucket"),;

  CouchbaseQueryType(String generalType) {
    this.generalType = generalType;
  }

  public final String generalType;
}
