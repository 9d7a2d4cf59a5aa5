/*
 * Records a database query as an IO event with its text, parameter map and driver name.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.Map;
import java.util.UUID;

public class QueryIOEvent extends IOEvent {

  public final String query;
  public final Map<String,String> params;
  public final String driverName;

  // for Jackson
  protected QueryIOEvent() {
    super();
    this.query = null;
    this.params = null;
    this.driverName = null;
  }

  public QueryIOEvent(UUID id,
                      EventType type,
                      long timestamp,
                      long duration,
                      String title,
                      String query,
                      int resultSize,
                      Map<String,String> params,
                      UUID exceptionId,
                      String driverName,
                      String hash,
                      IOEventSamplingInfo samplingInfo) {
    // Unlike the HTTP, JMS and MongoDB events, the hash here comes from the caller instead of
    // being generated from the title, so matching hashes depend on how the caller builds them.
    super(id, type, title, timestamp, duration, resultSize, exceptionId, hash, samplingInfo);
    this.query = query;
    this.params = params;
    this.driverName = driverName;
  }

}
