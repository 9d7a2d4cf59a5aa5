/*
 * Gives a result's size and its errors as one exception.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public interface XrCouchbaseResult
{

  int __xr__getSize();

  RuntimeException __xr__getErrorsAsException();

}
