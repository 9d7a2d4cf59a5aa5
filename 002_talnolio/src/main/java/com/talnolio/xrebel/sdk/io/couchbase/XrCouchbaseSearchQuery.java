/*
 * Exposes a search query's content and the name of its index.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public interface XrCouchbaseSearchQuery
{

  String __xr__getContent();

  String __xr__getIndexName();

}
