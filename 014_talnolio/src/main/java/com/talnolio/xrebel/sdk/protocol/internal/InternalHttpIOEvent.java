/*
 * Pairs an HTTP I/O event with an internal sub-request record. The private constructor leaves both
 * fields null.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.sdk.protocol.io.HttpIOEvent;

public class InternalHttpIOEvent {

  public final HttpIOEvent ioEvent;
  public final InternalRequestDataWire internalSubRequest;

  private InternalHttpIOEvent() {
    this.ioEvent = null;
    this.internalSubRequest = null;
  }

  public InternalHttpIOEvent(HttpIOEvent event, InternalRequestDataWire subRequest) {
    this.ioEvent = event;
    this.internalSubRequest = subRequest;
  }
}
