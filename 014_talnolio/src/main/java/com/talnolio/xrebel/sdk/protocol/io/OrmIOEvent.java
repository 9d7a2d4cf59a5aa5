/*
 * Records an ORM-level query or call as an IO event; the caller picks the event type, and OrmType
 * tells a query from a call.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.UUID;

public class OrmIOEvent extends IOEvent {

  public enum OrmType {
    query,
    call
  }

  public OrmIOEvent.OrmType ormType;
  public String query;

  // for Jackson
  private OrmIOEvent() {
    super();
    this.query = null;
  }

  public OrmIOEvent(UUID id,
                    EventType type,
                    long timestamp,
                    String title,
                    String query,
                    OrmType ormType,
                    IOEventSamplingInfo samplingInfo) {
    // Duration and result size are fixed at zero, and no exception id is set.
    super(id, type, title, timestamp, 0, 0, null, IOEvent.generateHash(title), samplingInfo);
    this.query = query;
    this.ormType = ormType;
  }

}
