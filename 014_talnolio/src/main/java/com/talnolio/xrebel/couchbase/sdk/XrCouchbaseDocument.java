/*
 * Document that exposes only its id as a string.
 */
package com.talnolio.xrebel.couchbase.sdk;

public interface XrCouchbaseDocument {
  public String id();
}
