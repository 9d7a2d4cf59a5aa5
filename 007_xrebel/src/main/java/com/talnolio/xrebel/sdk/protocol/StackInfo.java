/*
 * Immutable description of one ORM call or query, tagged with the ORM id, whether it is a call or
 * a query, and whether it came from JPA or Hibernate; its hash is computed once from the raw
 * query. Only diff can change after construction.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.QueryHasher;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.UUID;

public final class StackInfo {

  public enum StackInfoKind { Call, Query }
  public enum StackInfoType { JPA, Hibernate }

  public final UUID ormId;
  public final StackInfoKind kind;
  public final StackInfoType type;
  public final String rawQuery;
  public final String processedQuery;
  public final String queryHash;
  @Nullable public Diff diff;

  /**
   * Private and sets every final field to null, so it is reachable only through reflection.
   */
  private StackInfo() {
    this.ormId = null;
    this.kind = null;
    this.type = null;
    this.rawQuery = null;
    this.processedQuery = null;
    this.queryHash = null;
  }

  public StackInfo(UUID ormId, StackInfoKind kind, StackInfoType type, String rawQuery, String processedQuery) {
    this.ormId = ormId;
    this.kind = kind;
    this.type = type;
    this.rawQuery = rawQuery;
    this.processedQuery = processedQuery;
    this.queryHash = QueryHasher.hash(rawQuery);
  }

  @Override
  public String toString() {
    return rawQuery;
  }
}
