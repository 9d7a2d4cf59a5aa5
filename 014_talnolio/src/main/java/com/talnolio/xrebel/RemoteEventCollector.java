/*
 * Holds the RemoteEvents of one request in a synchronized LinkedHashMap keyed by each event's
 * queryId. An event with an existing queryId replaces the earlier one and keeps that entry's
 * original iteration position.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.io.RemoteEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RemoteEventCollector implements Collector<RemoteEvent> {

  /**
   * The initial capacity of 1 only sets the starting table size; the map still grows as events are
   * added.
   */
  private final Map<UUID, RemoteEvent> events = Collections.synchronizedMap(new LinkedHashMap<UUID, RemoteEvent>(1));

  public boolean putEvent(RemoteEvent remoteEvent) {
    events.put(remoteEvent.queryId, remoteEvent);
    return true;
  }

  @Override
  public Collection<RemoteEvent> getAll() {
    // Returns the map's live values view, not a copy, so events added later appear in it.
    return events.values();
  }

  public RemoteEvent getEvent(UUID eventId) {
    return events.get(eventId);
  }

  @Override
  public int count() {
    return events.size();
  }

  @Override
  public boolean add(RemoteEvent item) {
    return putEvent(item);
  }
}
