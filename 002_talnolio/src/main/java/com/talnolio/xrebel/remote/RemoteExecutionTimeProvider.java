/*
 * Sums remote execution times for a list of query ids, using the events held in a
 * RemoteEventCollector.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;

import java.util.List;
import java.util.UUID;

public class RemoteExecutionTimeProvider implements ExecutionTimeProvider {
  private static Logger log = LoggerFactory.getLogger("Remote");
  private RemoteEventCollector collector;

  public RemoteExecutionTimeProvider(RemoteEventCollector collector) {
    this.collector = collector;
  }

  @Override
  public long getTotalExecutionTime(List<UUID> asyncQueryIds) {
    // A missing collector or a null or empty id list gives zero without any lookup.
    if (collector == null || asyncQueryIds == null || asyncQueryIds.isEmpty()) {
      return 0;
    }

    long sum = 0;

    // Ids with no event are skipped, a null trace adds zero, and a failing lookup is logged and
    // skipped. For ids a, b, c, where a traced 120, b is unknown and c throws, the result is 120.
    for (UUID id : asyncQueryIds) {
      RemoteEvent event = collector.getEvent(id);
      if (event == null) {
        continue;
      }

      try {
        InternalRequestDataWire remoteRequest = event.getRemoteRequest();
        sum += remoteRequest.rawTrace == null ? 0 : remoteRequest.rawTrace.getExecutionTime();
      } catch (Exception e) {
        log.error("Failed to get remote request for: " + event.remoteId, e);
      }
    }

    return sum;
  }
}
