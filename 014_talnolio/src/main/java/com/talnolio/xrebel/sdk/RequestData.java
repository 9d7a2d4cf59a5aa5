/*
 * Base record for one request. It gets an id from UUIDProvider and a wall-clock start plus a
 * nanoTime start when constructed; finish stamps the end and the elapsed nanoseconds. Subclasses
 * supply the source info and summary.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.TimeProviderMillis;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class RequestData {
  
  public final UUID requestId = UUIDProvider.generate();
  
  public final long start;
  public long end;

  public final long startInNanos;
  public long executionTimeInNanos;

  public RequestData() {
    start = TimeProviderMillis.getCurrentTime();
    startInNanos = System.nanoTime();
  }

  protected RequestData(long timestamp) {
    start = timestamp;
    startInNanos = System.nanoTime();
  }
  
  public void finish(RequestContext ctx) {
    end = TimeProviderMillis.getCurrentTime();
    // Elapsed time comes from the nanoTime difference rather than end minus start, so wall-clock
    // adjustments do not affect it.
    executionTimeInNanos = System.nanoTime() - startInNanos;
  }
  
  public abstract SourceInfo toSourceInfo();

  public abstract EventSummary getSummary(EventMapping eventMapping);

  @Override
  public String toString() {
    return "RequestData {id=" + requestId + "}";
  }
}
