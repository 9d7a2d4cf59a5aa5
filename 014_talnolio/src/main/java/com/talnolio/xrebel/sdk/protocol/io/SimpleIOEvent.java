/*
 * Covers IO events that need only a free-text description beyond the shared fields; the caller
 * supplies the type, the hash and a result size that may be null.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.UUID;

public class SimpleIOEvent extends IOEvent {
  //For dynamoDB, rmi, redis

  public final String description;

  private SimpleIOEvent() {
    super();
    this.description = null;
  }

  public SimpleIOEvent(UUID id,
                       EventType type,
                       String title,
                       String description,
                       long timestamp,
                       long duration,
                       Integer resultSize,
                       UUID exceptionId,
                       String hash,
                       IOEventSamplingInfo samplingInfo) {
    // No defaults are applied here: every argument, including a null resultSize, goes to IOEvent
    // unchanged.
    super(id, type, title, timestamp, duration, resultSize, exceptionId, hash, samplingInfo);
    this.description = description;
  }

}
