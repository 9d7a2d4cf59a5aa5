/*
 * Records one Couchbase operation as an IO event, passing the shared fields up to IOEvent and
 * keeping the body text, a sub-type string and optional view-query details here.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.CouchbaseViewQueryInfo;

import java.util.UUID;

public class CouchbaseIOEvent extends IOEvent {

  public final String body;
  public final String subType;

  @Nullable
  public final CouchbaseViewQueryInfo viewQueryInfo;

  // for Jackson
  protected CouchbaseIOEvent() {
    // Every final field must be assigned in each constructor, so this no-argument path sets them
    // to null for Jackson to fill afterwards.
    super();
    this.body = null;
    this.subType = null;
    this.viewQueryInfo = null;
  }

  public CouchbaseIOEvent(UUID id,
                          EventType type,
                          long timestamp,
                          long duration,
                          String title,
                          String body,
                          int resultSize,
                          String subType,
                          CouchbaseViewQueryInfo viewQueryInfo,
                          UUID exceptionId,
                          IOEventSamplingInfo samplingInfo) {
    // The event type comes from the caller, and the hash is generated from the title alone, not
    // from the body.
    super(id, type, title, timestamp, duration, resultSize, exceptionId, IOEvent.generateHash(title), samplingInfo);
    this.body = body;
    this.viewQueryInfo = viewQueryInfo;
    this.subType = subType;
  }

}
