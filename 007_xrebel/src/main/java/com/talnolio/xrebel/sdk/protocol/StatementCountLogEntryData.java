/*
 * Log entry that carries only a statement count, passing a fixed marker message at STDOUT level to
 * the parent with the remaining fields null.
 */
package com.talnolio.xrebel.sdk.protocol;

/**
 * Log entry carrying a statement count.
 */
public class StatementCountLogEntryData extends LogEntryData {
  private static final String STATEMENT_COUNT = "__xrStatementCount";

  public final long count;

  @SuppressWarnings("unused")
  private StatementCountLogEntryData() {
    this.count = 0L;
  }

  public StatementCountLogEntryData(long count) {
    super(null, LogLevel.STDOUT, STATEMENT_COUNT, null, null, null);
    this.count = count;
  }
}
