/*
 * Sums the execution times reported by remote traces for a list of remote event ids, looking each
 * one up in one context's event store.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;

import java.util.List;
import java.util.UUID;

public class RemoteTimeCalculatorImpl implements IoTimeCalculator {

  private static Logger log = LoggerFactory.getLogger("Remote");

  private RemoteEventStore eventStore;

  public RemoteTimeCalculatorImpl(RemoteEventStore eventStore) {
    this.eventStore = eventStore;
  }

  @Override
  public long totalExecutionTime(List<UUID> remoteIds) {
    // A null store, a null list or an empty list all give 0. Unknown ids and traces without
    // rawTrace add nothing, and a failing lookup is logged and skipped, so ids with 120 and 30
    // plus one unknown id total 150.
    if(eventStore == null || remoteIds == null || remoteIds.isEmpty())
      return 0;
    long totalTime = 0;
    for(UUID id : remoteIds) {
      RemoteEvent event = eventStore.getEvent(id);
      if(event == null) {
        continue;
      }
      try {
        InternalRequestDataWire data = event.getRemoteRequest();
        totalTime += data.rawTrace == null ? 0 : data.rawTrace.getExecutionTime();
      } catch (Exception e) {
        log.error("Failed to get remote request for: " + event.remoteId, e);
      }
    }
    return totalTime;
  }

}
