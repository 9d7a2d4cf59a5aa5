/*
 * Holds remote-call events keyed by query id in insertion order, behind a synchronized map.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.io.RemoteEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RemoteEventCollector implements Collector {
  private final Map<UUID, RemoteEvent> events = Collections.<UUID, RemoteEvent>synchronizedMap(new LinkedHashMap(1));

  public boolean put(RemoteEvent event) {
    // An event whose query id is already present replaces the earlier one but keeps its original
    // position in iteration order; put always reports true.
    events.put(event.queryId, event);
    return true;
  }

  public List<RemoteEvent> getList() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<RemoteEvent> getAll() {
    return events.values();
  }

  public RemoteEvent getEvent(UUID id) {
    return this.events.get(id);
  }

  @Override
  public int count() {
    return events.size();
  }

  public Collection getUnderlyingList() {
    // getList always throws UnsupportedOperationException, so this does too; read events through
    // getAll or getEvent.
    return getList();
  }

  @Override
  public boolean add(Object o) {
    return put((RemoteEvent)o);
  }
}
