/*
 * Turns a captured request into an HttpIOQuery and fills in its details. initIOQuery sets the URL,
 * template, query parameters, timing, stack provider and driver, and updateIOQuery later copies
 * headers, status and body text. Bodies become text only when their content type allows it and
 * capture was complete; otherwise a size description is stored.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.BodyCodec;
import com.talnolio.xrebel.BodySizeFormatter;
import com.talnolio.xrebel.ContentTypes;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class HttpQueryBuilder {
  private static final Logger log = LoggerFactory.getInstance();

  public HttpIOQuery initIOQuery(XrIoHttpRequest req, StackTraceBuilder stackTraceProvider) {
    URL url = req.__xr__url();
    String query = url.getQuery();

    String urlTemplate = url.toExternalForm();
    if (query != null) {
      urlTemplate = urlTemplate.substring(0, urlTemplate.indexOf('?'));
      if (url.getRef() != null) {
        urlTemplate = urlTemplate + "#" + url.getRef();
      }
    }

    List<Pair> params = new ArrayList<Pair>();
    if (query != null) {
      // Each part split on "&" becomes a pair at its first "=": "a=1&b&c=" gives (a,"1"), (b,null)
      // and (c,""); a value that itself holds "=" keeps it, so "k=x=y" gives (k,"x=y").
      for (String param : query.split("&")) {
        int idx = param.indexOf('=');
        if (idx >= 0) {
          params.add(new Pair(param.substring(0, idx), param.substring(idx + 1)));
        } else {
          params.add(new Pair(param, null));
        }
      }
    }

    TimeMeasurement tm = req.__xr__getTime();
    // Start time and duration come from the request's time at this point; updateIOQuery refreshes
    // the duration later.
    HttpIOQuery ioQuery = new HttpIOQuery(req.__xr__uuid(), tm.startTimeInMillis, tm.durationInNanos, req.__xr__requestMethod(),
      url.toExternalForm(), urlTemplate, stackTraceProvider, HttpDriverName.fromClassName(req.__xr__driverName()));
    ioQuery.httpQueryInfo.queryParams = params.toArray(new Pair[params.size()]);
    int defaultPort = req.__xr__getDefaultPort();
    // The default port is stored only when the URL names no port and the request reports a
    // positive one.
    if (url.getPort() < 0 && defaultPort > 0) {
      ioQuery.httpQueryInfo.defaultPort = defaultPort;
    }
    return ioQuery;
  }

  public void updateIOQuery(HttpIOQuery ioQuery, XrIoHttpRequest req) {
    TimeMeasurement tm = req.__xr__getTime();
    // The duration is refreshed even for reused queries, before the early return below.
    ioQuery.duration = tm.durationInNanos;

    if (ioQuery.httpQueryInfo.reused) {
      return;
    }

    // Headers are read before the body text is built because the body decoding uses them to pick
    // the content encoding.
    ioQuery.httpQueryInfo.requestHeaders = req.__xr__requestHeaders();
    ioQuery.httpQueryInfo.requestBody = getBodyRepresentation(
      req.__xr__requestContentType(), ioQuery.httpQueryInfo.requestHeaders, req.__xr__requestBody(), req.__xr__requestBodyLength(), req.__xr__isBufferOverflow());

    ioQuery.httpQueryInfo.responseHeaders = req.__xr__responseHeaders();
    ioQuery.httpQueryInfo.responseCode = req.__xr__responseCode();
    ioQuery.httpQueryInfo.responseMessage = req.__xr__responseMessage();
    ioQuery.httpQueryInfo.responseBody = getBodyRepresentation(
      req.__xr__responseContentType(), ioQuery.httpQueryInfo.responseHeaders, req.__xr__responseBody(), req.__xr__responseBodyLength(), req.__xr__isBufferOverflow());
  }

  /**
   * Checks run in order: a null body gives null; with no charset and a non-textual type, only the
   * size is given; a textual type without a charset is read as UTF-8; an overflowed buffer gives
   * only the size; otherwise the body is decoded by the header encoding, made into a string and
   * normalized. Any exception in that last step falls back to the size description.
   */
  private String getBodyRepresentation(String contentType, Pair[] headers, byte[] body, long bodyLength, boolean isBufferOverflow) {
    if (body == null) {
      return null;
    }
    String charset = ContentTypes.charset(contentType);
    if (charset == null && !ContentTypes.isTextual(contentType)) {
      return BodySizeFormatter.sizeDescription(bodyLength);
    }
    if (charset == null) {
      charset = "UTF-8"; // We're forcing UTF-8 when Content-Type header doesn't have the charset
    }

    if (isBufferOverflow) {
      // if we overflow, the body is truncated, so we do not have a valid stream
      return BodySizeFormatter.sizeDescription(bodyLength);
    }
    try {
      String enc = ContentTypes.charsetFromHeaders(headers);
      body = BodyCodec.decode(body, enc);
      return BodyCodec.normalize(new String(body, charset), contentType, charset);
    } catch (Exception t) {
      log.trace("HTTP body to string failed: " + t);
      return BodySizeFormatter.sizeDescription(bodyLength);
    }
  }
}
