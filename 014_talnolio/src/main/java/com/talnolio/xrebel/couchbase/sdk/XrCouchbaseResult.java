/*
 * Result that exposes its size and its errors as one runtime exception.
 */
package com.talnolio.xrebel.couchbase.sdk;

public interface XrCouchbaseResult {
  public int __xr__getSize();
  public RuntimeException __xr__getErrorsAsException();
}
