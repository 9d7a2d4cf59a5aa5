/*
 * Immutable carrier for a view query's map and reduce functions, its parameter pairs and link,
 * plus a flag telling whether retrieving that data failed.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class CouchbaseViewQueryInfo {
  public final boolean dataRetrievalFailed;

  @Nullable
  public final String map;

  @Nullable
  public final String reduce;

  @Nullable
  public final Pair[] params;

  @Nullable
  public final String link;

  /**
   * Gives a record marked not failed, with all four nullable parts null.
   */
  public CouchbaseViewQueryInfo() {
    this(false, null, null, null, null);
  }

  public CouchbaseViewQueryInfo(boolean dataRetrievalFailed, String map, String reduce, Pair[] params, String link) {
    this.dataRetrievalFailed = dataRetrievalFailed;
    this.map = map;
    this.reduce = reduce;
    this.params = params;
    this.link = link;
  }
}
