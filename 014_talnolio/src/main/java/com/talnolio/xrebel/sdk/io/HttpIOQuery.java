/*
 * Records an outgoing HTTP call whose title is built as the method plus the URL without
 * parameters. Request and response details live in a MutableHttpQueryInfo that can be filled in
 * after construction. Equality delegates to that info, so it depends only on the method and the
 * parameterless URL.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.UUID;

public class HttpIOQuery extends IOQuery {
  public final MutableHttpQueryInfo httpQueryInfo;
  public UUID remoteContextId;

  public HttpIOQuery(UUID queryId, long timestamp, long duration, String method, String url, String urlNoParams, StackSnapshot stackProvider, String driverName) {
    super(queryId, IOEvent.EventType.http, timestamp, duration, method + " " + urlNoParams, null, stackProvider, driverName);
    httpQueryInfo = new MutableHttpQueryInfo(method, url, urlNoParams);
  }

  @Override
  public String toString() {
    // The title is cut to 250 characters, then the response code and message follow; both print as
    // "null" before a response is recorded.
    return StringUtils.abbreviate(title, 250) + " " + httpQueryInfo.responseCode + " " + httpQueryInfo.responseMessage;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HttpIOQuery that = (HttpIOQuery) o;

    return httpQueryInfo.equals(that.httpQueryInfo);
  }

  @Override
  public int hashCode() {
    return httpQueryInfo.hashCode();
  }
}
