/*
 * Sums the durations of remote traces referenced by a list of event ids, looking each event up in
 * the RemoteEventCollector. It counts only the first remote context of each event, and only when
 * that trace has trace data enabled.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.util.List;
import java.util.UUID;

public class RemoteTraceDurations implements ExecutionTimeProvider {

  private RemoteEventCollector eventStore;

  public RemoteTraceDurations(RemoteEventCollector eventStore) {
    this.eventStore = eventStore;
  }

  /**
   * Returns the total duration of traces with trace data enabled, referenced by events with the given ids.
   */
  @Override
  public long getTotalExecutionTime(List<UUID> eventIds) {
    // A null store, or a null or empty id list, yields 0.
    if (eventStore == null || eventIds == null || eventIds.isEmpty()) return 0;

    long duration = 0;

    for (UUID eventId : eventIds) {
      RemoteEvent event = eventStore.getEvent(eventId);
      // Ids with no stored event are skipped rather than failing the sum.
      if (event == null) {
        continue;
      }

      List<?> remoteContexts = event.getRemoteContexts();
      if (!remoteContexts.isEmpty()) {
        // Only the first context of an event counts. Example: two events whose first traces last
        // 120 (enabled) and 80 (disabled) sum to 120.
        RequestDataWire trace = (RequestDataWire) remoteContexts.get(0);
        if (trace != null) {
          duration += trace.traceDataEnabled ? trace.duration : 0;
        }
      }
    }

    return duration;
  }
}
