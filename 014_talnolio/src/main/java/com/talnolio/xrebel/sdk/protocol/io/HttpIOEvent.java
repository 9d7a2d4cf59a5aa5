/*
 * Records an outgoing HTTP call as an IO event whose type is fixed to http, with request details
 * in HttpQueryInfo and an optional id pointing to the matching request in the remote instance.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;

import java.util.UUID;

public class HttpIOEvent extends IOEvent {

  public final HttpQueryInfo httpQueryInfo;
  /**
   * remoteRequestId points to a request in the remote XRebel instance
   */
  @Nullable
  public final UUID remoteRequestId;

  protected HttpIOEvent() {
    super();
    this.httpQueryInfo = null;
    this.remoteRequestId = null;
  }

  public HttpIOEvent(UUID id,
                     long timestamp,
                     long duration,
                     String title,
                     HttpQueryInfo httpQueryInfo,
                     UUID remoteRequestId,
                     UUID exceptionId,
                     IOEventSamplingInfo samplingInfo) {
    // No result size is recorded for HTTP events, so null is passed up, and the hash is generated
    // from the title.
    super(id, EventType.http, title, timestamp, duration, null, exceptionId, IOEvent.generateHash(title), samplingInfo);
    this.httpQueryInfo = httpQueryInfo;
    this.remoteRequestId = remoteRequestId;
  }
}
