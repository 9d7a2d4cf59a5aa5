/*
 * Holds one HTTP request's details and turns them into an HttpQueryInfo. The request-line values
 * are fixed at construction, while headers, parameters, response fields and the recorded body are
 * volatile fields filled in later, so a value written by one thread is seen by another.
 * toSourceInfo normalizes the URL and parameters through QueryParser, then sends either the full
 * set or only the method and URI, depending on includeHttpInfo.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.QueryParser;
import com.talnolio.xrebel.sdk.protocol.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpRequestData extends RequestData {

  //request related (required) properties
  public final String method;
  public final String url;
  public final String contextPath;
  public final String ip;
  public final String userAgent;
  public final String requestContentType;
  public final int requestContentLength;

  //protocol-related aspects
  public volatile Map<String, List<String>> requestHeaders;
  public volatile Map<String, List<String>> parameters;
  public volatile String contentType;
  public volatile String encoding;
  public volatile Map<String, List<String>> responseHeaders;
  public volatile Integer responseStatusCode;
  public volatile String responseMessage;

  //input recording (can come as the underlying stream or reader)
  public volatile ByteArrayOutputStream inputBody;
  public volatile CharBuffer inputBodyBuffer;

  public Object request;

  //internal properties
  public final boolean includeHttpInfo;

  public HttpRequestData(String method, String url, String contextPath, String ip, String userAgent, String requestContentType,
      int requestContentLength, boolean includeHttpInfo, Object request) {
    this.method = method;
    this.url = url;
    this.contextPath = contextPath;
    this.ip = ip;
    this.userAgent = userAgent;
    this.request = request;
    this.requestContentType = requestContentType;
    this.requestContentLength = requestContentLength;
    this.includeHttpInfo = includeHttpInfo;
  }

  @Override
  public SourceInfo toSourceInfo() {

    //We need to handle the cases where the input params are useful in the url:
    QueryParser.ParsedValue parsedReturn = QueryParser.parse(url, parameters);
    //Use the parser computed url and params when available:
    String uri = url;
    Map<String, List<String>> params = parameters;
    // A null parse result means the raw url and parameters are kept.
    if (parsedReturn != null) {
      uri = parsedReturn.url;
      params = parsedReturn.parameters;
    }

    if (includeHttpInfo) {
      return new HttpQueryInfo(method, uri, convertToArray(requestHeaders), getInputBody(), convertToArray(params),
          convertToArray(responseHeaders),  null, responseStatusCode, responseMessage);
    } else {
      return new HttpQueryInfo(method, uri);
    }
  }

  private static Pair[] convertToArray(Map<String, List<String>> map) {
    // A null map gives an empty array rather than null.
    if (map == null) return new Pair[0];

    List<Pair> pairList = new ArrayList<Pair>();

    // Flattens multi-valued entries: Accept mapped to [a, b] gives two pairs, Accept=a and
    // Accept=b.
    for (Map.Entry<String, List<String>> en : map.entrySet()) {
      for (String headerValue : en.getValue()) {
        pairList.add(new Pair(en.getKey(), headerValue));
      }
    }

    return pairList.toArray(new Pair[pairList.size()]);
  }

  public String getInputBody() {
    // The byte stream is used first when it holds data. It is decoded with encoding, or with the
    // platform default when encoding is null, and an unsupported encoding yields null.
    if (inputBody != null && inputBody.size() > 0) {
      try {
        return encoding != null ? new String(inputBody.toByteArray(), encoding) : new String(inputBody.toByteArray());
      } catch (UnsupportedEncodingException e) {
        return null;
      }
    } else if (inputBodyBuffer != null) {
      // After 5 chars are written the position is 5; flip sets the limit to 5 and the position to
      // 0, so toString returns those 5 chars. A later call sees position 0 and skips the flip.
      if (inputBodyBuffer.position() != 0) inputBodyBuffer.flip();
      return inputBodyBuffer.toString();
    }
    return null;
  }

}
