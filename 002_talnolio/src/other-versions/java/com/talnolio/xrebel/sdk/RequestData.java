/*
 * Base for recorded units of work. Each instance gets an id from UUIDProvider and a start time,
 * which defaults to now in milliseconds, and subclasses describe themselves through toSourceInfo.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class RequestData {

  public final UUID requestId = UUIDProvider.generate();

  public final long start;
  public long end;

  public RequestData() {
    this(System.currentTimeMillis());
  }

  protected RequestData(long start) {
    this.start = start;
  }

  public void setEndTime(long end) {
    this.end = end;
  }

  public long length() {
    // end stays 0 until setEndTime is called; a start of 1000 and an end of 1250 give 250.
    return end - start;
  }

  public abstract SourceInfo toSourceInfo();

  @Override
  public String toString() {
    return "RequestData {id=" + requestId + "}";
  }

}
