/*
 * Per-context store of log entries plus a count of entries Logbook refused once its limit was
 * reached. Both getters return the live list, and nothing here synchronizes access.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.Collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LogEntryCollector implements Collector {

  private final List<LogEntry> entries = new ArrayList<LogEntry>();
  private long droppedCount = 0;

  public boolean addEntry(LogEntry entry) {
    return entries.add(entry);
  }

  public Collection<LogEntry> getUnderlyingList() {
    return entries;
  }

  @Override
  public Collection<LogEntry> getAll() {
    return entries;
  }

  @Override
  public int count() {
    return entries.size();
  }

  public void incrementDropped() {
    droppedCount++;
  }

  public long getDroppedCount() {
    return droppedCount;
  }

  /**
   * Generic entry point; anything other than a LogEntry throws ClassCastException.
   */
  @Override
  public boolean add(Object entry) {
    return addEntry((LogEntry)entry);
  }
}
