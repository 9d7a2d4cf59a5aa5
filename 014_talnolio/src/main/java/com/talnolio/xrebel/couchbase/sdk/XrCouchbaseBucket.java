/*
 * Bucket with a name and a lookup of view definitions by design, development flag and view.
 */
package com.talnolio.xrebel.couchbase.sdk;

public interface XrCouchbaseBucket {
  public String name();
  public CouchbaseViewDef __xr__getViewDef(String design, boolean development, String view);
}
