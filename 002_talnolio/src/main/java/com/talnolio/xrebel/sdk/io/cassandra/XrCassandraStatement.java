/*
 * Exposes a statement's query text and its bound values by index.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

public interface XrCassandraStatement
{

  String __xr__getQueryString();

  int __xr__getParamsLength();

  Object __xr__getObjectValue(int i);

}
