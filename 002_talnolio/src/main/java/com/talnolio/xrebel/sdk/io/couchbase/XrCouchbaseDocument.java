/*
 * Exposes a Couchbase document's id through a single accessor.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public interface XrCouchbaseDocument
{

  String id();

}
