/*
 * Pairs a list of log entries with a separate total count; it is built from given values, as
 * empty, or as a copy of another instance.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogData {
  public final long totalCount;

  public final List<LogEntryData> logs;

  public LogData(long totalCount, List<LogEntryData> logs) {
    this.totalCount = totalCount;
    this.logs = logs;
  }

  public LogData() {
    this.totalCount = 0;
    this.logs = Collections.emptyList();
  }

  /**
   * A null source gives count zero, and a null source list gives an empty list, so this
   * constructor never leaves logs null.
   */
  public LogData(LogData from) {
    logs = new ArrayList<LogEntryData>();

    if (from == null) {
      totalCount = 0;
    } else {
      totalCount = from.totalCount;
      if (from.logs != null) {
        logs.addAll(from.logs);
      }
    }
  }
}
