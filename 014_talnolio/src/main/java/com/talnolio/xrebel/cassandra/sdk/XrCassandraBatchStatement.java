/*
 * Exposes a batch's raw element list; CassandraCollector records only XrCassandraStatement
 * elements.
 */
package com.talnolio.xrebel.cassandra.sdk;

import java.util.List;

public abstract interface XrCassandraBatchStatement
{
  public abstract List __xr__getStatements();
}
