/*
 * Search query that exposes its index name and content as strings.
 */
package com.talnolio.xrebel.couchbase.sdk;

public interface XrCouchbaseSearchQuery {
  public String __xr__getIndexName();

  public String __xr__getContent();
}
