/*
 * Supplies query text and bound values, indexed from zero to __xr__getParamsLength minus one.
 */
package com.talnolio.xrebel.cassandra.sdk;

public abstract interface XrCassandraStatement
{
  public abstract String __xr__getQueryString();
  
  public abstract int __xr__getParamsLength();
  
  public abstract Object __xr__getObjectValue(int paramInt);
}
