/*
 * Holds what is captured about one HTTP request and its response. Final fields are fixed at
 * construction, while the volatile ones are filled in later as the request is processed.
 * toSourceInfo turns it into an HttpQueryInfo: a full one with headers, body, parameters and
 * response status when includeHttpInfo is set, otherwise just method and URL.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.protocol.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.HeaderValueParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Data object describing an HTTP request.
 * 
 */
public class HttpRequestData extends RequestData {
  
  public final String method;
  
  public final String url;
  
  public final String contextPath;
  
  public final String ip;
  
  public final String userAgent;
  
  public volatile String contentType;
  
  public volatile String encoding;
  
  public final String requestContentType;
  
  public final int requestContentLength;
  
  public volatile Map<String, List<String>> parameters;
  
  public volatile Map<String, List<String>> requestHeaders;
  
  public volatile Map<String, List<String>> responseHeaders;
  
  public volatile Integer responseStatusCode;
  
  public volatile String responseMessage;

  /**
   * The body is captured either as bytes here or as characters in inputBodyBuffer, and
   * getInputBody prefers the bytes when there are any.
   */
  public volatile ByteArrayOutputStream inputBody;

  public volatile CharBuffer inputBodyBuffer;
  
  // Request object. Left untyped.
  public Object request;
  
  public final boolean includeHttpInfo;
  
  public HttpRequestData(String method, String url, String contextPath, String ip, String userAgent,
        String requestContentType, int requestContentLength, boolean includeHttpInfo, Object request) {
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
    // The URL is parsed together with the current parameters. When the parser returns a result,
    // its value and parameters replace the raw URL and parameters in the locals used below, and
    // otherwise the raw fields are used.
    HeaderValueParser.ParsedHeaderValue parsedUrl = HeaderValueParser.parse(url, parameters);
    String url = this.url;
    Map<String, List<String>> parameters = this.parameters;
    if (parsedUrl != null) {
      url = parsedUrl.value;
      parameters = parsedUrl.parameters;
    }
    if (includeHttpInfo) {
      return new HttpQueryInfo(
          method,
          url,
          convertToArray(requestHeaders),
          getInputBody(),
          convertToArray(parameters),
          convertToArray(responseHeaders),
          null,
          responseStatusCode,
          responseMessage);
    } else {
      return new HttpQueryInfo(method, url);
    }
  }
  
  /**
   * Flattens a multi-valued map into one pair per value. For example, {Accept=[a, b]} gives
   * [(Accept, a), (Accept, b)], and a null map gives an empty array.
   */
  private static Pair[] convertToArray(Map<String, List<String>> headers) {
    if (headers == null) {
      return new Pair[0];
    }
    List<Pair> result = new ArrayList<Pair>();
    for (Map.Entry<String, List<String>> e : headers.entrySet()) {
      for (String v : e.getValue()) {
        result.add(new Pair(e.getKey(), v));
      }
    }
    return (Pair[]) result.toArray(new Pair[result.size()]);
  }

  /**
   * The byte body is decoded with the captured encoding, or with the platform default when the
   * encoding is null, and an unsupported encoding yields null. A character buffer still in write
   * position is flipped first so toString covers the written characters. The flip resets position
   * to 0, so a later call doesn't flip it again.
   */
  public String getInputBody() {
    if (inputBody != null && inputBody.size() > 0) {
      String result = null;
      try {
        result = encoding != null
          ? new String(inputBody.toByteArray(), encoding)
          : new String(inputBody.toByteArray());
      } catch (UnsupportedEncodingException e) {
        // ignore invalid encoding
      }
      return result;
    } else if (inputBodyBuffer != null) {
      if (inputBodyBuffer.position() != 0) {
        inputBodyBuffer.flip();
      }
      return inputBodyBuffer.toString();
    } else {
      return null;
    }
  }
}
