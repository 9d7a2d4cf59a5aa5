/*
 * Base type for a captured request. Construction assigns a random id, a wall-clock start and a
 * nanoTime mark, finish() later records the end time and the elapsed nanoseconds, and subclasses
 * supply toSourceInfo.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.collectors.TimeProviderMillis;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class RequestData {
  
  public final UUID requestId;
  
  public final long start;
  
  public long end;
  
  private final long startInNanos;
  
  public long executionTimeInNanos;
  
  public RequestData() {
    requestId = UUIDProvider.generate();
    start = TimeProviderMillis.getCurrentTime();
    startInNanos = System.nanoTime();
  }
  
  /**
   * The caller supplies the wall-clock start, but elapsed time is still measured from the nanoTime
   * taken here.
   */
  protected RequestData(long startInMillis) { 
    requestId = UUIDProvider.generate();
    start = startInMillis;
    startInNanos = System.nanoTime();
  }
  
  public void finish() {
    end = TimeProviderMillis.getCurrentTime();
    // Duration comes from nanoTime differences, independent of the millisecond start and end
    // values.
    executionTimeInNanos = System.nanoTime() - startInNanos;
  }

  public abstract SourceInfo toSourceInfo();
  
  @Override
  public String toString() {
    return "RequestData {id=" + requestId + "}";
  }
  
}
