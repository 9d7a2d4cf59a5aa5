/*
 * Per-context list of log entries plus a count of entries dropped after the size limit was
 * reached. getAll and getUnderlyingList both return the live internal list rather than a copy.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.Collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LogEntryCollector implements Collector {

  private final List<LogEntry> entries = new ArrayList<LogEntry>();
  private long truncatedCount = 0;

  public boolean addEntry(LogEntry data) {
    return entries.add(data);
  }

  @Override
  public Collection<LogEntry> getUnderlyingList() {
    return entries;
  }

  @Override
  public Collection<LogEntry> getAll() {
    return entries;
  }

  @Override
  public int size() {
    return entries.size();
  }

  public void incrementTruncated() {
    truncatedCount++;
  }

  public long getTruncatedCount() {
    return truncatedCount;
  }

  @Override
  public boolean add(Object o) {
    // A non-LogEntry argument throws ClassCastException.
    return addEntry((LogEntry) o);
  }
}
