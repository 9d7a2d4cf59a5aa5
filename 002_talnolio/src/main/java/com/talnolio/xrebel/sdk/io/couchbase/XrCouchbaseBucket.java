/*
 * Gives a bucket's name, used to label calls, and looks up view definitions.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public interface XrCouchbaseBucket
{

  String name();

  CouchbaseViewDef __xr__getViewDef(String design, boolean development, String view);

}
