/*
 * Wraps a pending computation of a query's table names and resolves it on demand, falling back to
 * an empty list when there is no future or the computation fails.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class TableNamesResult {
  private static final Logger log = LoggerFactory.getLogger("SQL");

  private final Future<List<String>> future;

  public TableNamesResult(Future<List<String>> future) {
    this.future = future;
  }

  public List<String> getTableNames() {
    if (future == null) {
      return Collections.emptyList();
    }
    try {
      // Blocks until the future completes; an interrupt, cancellation or execution failure is
      // logged and yields an empty list instead of propagating.
      return future.get();
    } catch (Exception e) {
      log.warn("Failed to get table names from query.", e);
      return Collections.emptyList();
    }
  }

  @Override
  public String toString() {
    return String.format("TableNamesResult{ tableNames=%s }", getTableNames());
  }

  public static TableNamesResult emptyResult() {
    return new TableNamesResult(null);
  }
}
