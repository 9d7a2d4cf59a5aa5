/*
 * Builds an HttpIOQuery from a captured request in two stages. initIOQuery runs first: it splits
 * the URL into a base URL and raw query pairs and records timing, method and driver label.
 * updateIOQuery then refreshes the duration. Unless the query is marked reused, it also fills in
 * the request and response headers, status and bodies. Bodies become text through
 * getBodyRepresentation, which falls back to a length-based placeholder when the content is not
 * text, compressed data was truncated, or decoding fails.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.HttpHeaderUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.HttpBodyDecoder;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class HttpQueryBuilder {
  private static final Logger log = LoggerFactory.getLogger("HTTP");

  public HttpQueryBuilder() {}

  public HttpIOQuery initIOQuery(XrIoHttpRequest xrHttpReq, StackSnapshot stackSnapshot) {
    URL url = xrHttpReq.__xr__url();
    String queryString = url.getQuery();
    String baseUrl = url.toExternalForm();
    if (queryString != null) {
      int questionMarkIndex = baseUrl.indexOf(63);
      baseUrl = baseUrl.substring(0, questionMarkIndex);
      if (url.getRef() != null) {
        baseUrl = baseUrl + "#" + url.getRef();
      }
    }

    List<Pair> queryParams = new ArrayList();
    if (queryString != null) {
      for (String param : queryString.split("&")) {
        int i = param.indexOf(61);
        if (i >= 0) {
          queryParams.add(new Pair(param.substring(0, i), param.substring(i + 1)));
        } else
          queryParams.add(new Pair(param, null));
      }
    }

    TimeMeasurement timeMeasurement = xrHttpReq.__xr__getTime();
    HttpIOQuery httpIOQuery = new HttpIOQuery(xrHttpReq.__xr__uuid(), timeMeasurement.startTimeInMillis,
      timeMeasurement.durationInNanos, xrHttpReq.__xr__requestMethod(), url.toExternalForm(), baseUrl, stackSnapshot, HttpDriverName.fromClassName(xrHttpReq.__xr__driverName()));

    httpIOQuery.httpQueryInfo.queryParams = queryParams.toArray(new Pair[queryParams.size()]);
    int defaultPort = xrHttpReq.__xr__getDefaultPort();
    // getPort returns -1 when the URL names no port, so the default port is stored only in that
    // case and only when it is positive.
    if ((url.getPort() < 0) && (defaultPort > 0)) {
      httpIOQuery.httpQueryInfo.defaultPort = defaultPort;
    }
    return httpIOQuery;
  }
  
  public void updateIOQuery(HttpIOQuery httpQuery, XrIoHttpRequest xrHttpReq) {
    // The duration is refreshed even for reused queries; only the header, status and body capture
    // is skipped for them.
    httpQuery.duration = xrHttpReq.__xr__getTime().durationInNanos;
    if (httpQuery.httpQueryInfo.reused) {
      return;
    }
    updateRequestInfo(httpQuery, xrHttpReq);
    httpQuery.httpQueryInfo.responseHeaders = xrHttpReq.__xr__responseHeaders();

    httpQuery.httpQueryInfo.responseCode = xrHttpReq.__xr__responseCode();
    httpQuery.httpQueryInfo.responseMessage = xrHttpReq.__xr__responseMessage();
    httpQuery.httpQueryInfo.responseBody = getBodyRepresentation(xrHttpReq.__xr__responseContentType(),
      httpQuery.httpQueryInfo.responseHeaders, xrHttpReq.__xr__responseBody(),
      xrHttpReq.__xr__responseBodyLength(), xrHttpReq.__xr__isResponseBufferOverflow());
  }
  
  public void updateRequestInfo(HttpIOQuery httpQuery, XrIoHttpRequest xrHttpReq) {
    Pair[] headers = xrHttpReq.__xr__requestHeaders();
    httpQuery.httpQueryInfo.requestHeaders = headers;
    // The headers array may be null; the log then prints "null" instead of a size.
    log.debug("HttpQueryBuilder: Updating request headers, size={}", headers != null ? headers.length : "null");

    httpQuery.httpQueryInfo.requestBody = getBodyRepresentation(xrHttpReq.__xr__requestContentType(),
      httpQuery.httpQueryInfo.requestHeaders, xrHttpReq.__xr__requestBody(),
      xrHttpReq.__xr__requestBodyLength(), xrHttpReq.__xr__isRequestBufferOverflow());
  }

  private String getBodyRepresentation(String contentType, Pair[] headers, byte[] contents,
                                       long contentLength, boolean isBufferOverflow) {
    // A null body stays null. Other bodies use the charset from the content type, or UTF-8 for
    // text types that declare none.
    if (contents == null) {
      return null;
    }
    String charset = HttpHeaderUtils.getCharset(contentType);
    if ((charset == null) && (!HttpHeaderUtils.isTextContentType(contentType))) {
      return ContentConverterUtils.binaryToString(contentLength);
    }
    if (charset == null) {
      charset = "UTF-8";
    }
    String encoding = HttpHeaderUtils.getContentEncoding(headers);
    // A buffer that overflowed holds a truncated gzip or deflate stream, which cannot be
    // decompressed reliably, so only the length placeholder is returned.
    if ((isBufferOverflow) && (hasCompressedEncoding(encoding))) {
      return ContentConverterUtils.binaryToString(contentLength);
    }
    try {
      byte[] decompressedConts = HttpBodyDecoder.decompress(contents, encoding);
      String str = new String(decompressedConts, charset);
      // Form bodies are URL-decoded after charset decoding, so "a%3Db" becomes "a=b".
      if (StringUtils.startsWithIgnoreCase(contentType, "application/x-www-form-urlencoded")) {
        str = URLDecoder.decode(str, charset);
      }
      return str;
    } catch (Exception e) {
      // An unknown charset or a decompression error lands here, and the body falls back to the
      // length placeholder below.
      log.trace("HTTP body to string failed: " + e);
    }
    return ContentConverterUtils.binaryToString(contentLength);
  }

  private static boolean hasCompressedEncoding(String encoding) {
    // Substring matching also accepts values such as "x-gzip" or a list like "gzip, br".
    return (encoding != null) && ((encoding.contains("gzip")) || (encoding.contains("deflate")));
  }
}
