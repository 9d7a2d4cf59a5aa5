/*
 * Holds one HTTP request and its response for reporting. Fixed facts come in through the
 * constructor, while headers, parameters, body, status and encoding are set later through public
 * fields. finish records the event mappings. toSourceInfo builds either a full HttpQueryInfo or
 * just the method and URL, depending on includeHttpInfo, and getInputBody decodes a captured body
 * from bytes or characters.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.HttpSummary;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.ExtraPathInfoExtractor;
import com.talnolio.xrebel.util.HttpBodyDecoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields marked volatile are filled in after construction while the request runs, so their
 * values are visible to the thread that later calls toSourceInfo.
 */
public class HttpRequestData extends RequestData {
	
  private static final Logger log = LoggerFactory.getLogger(HttpRequestData.class);

  public final String method;
  public final String url;
  public final String contextPath;
  public final Integer port;
  public final String ip;
  public final String userAgent;
  
  public volatile String contentType;
  public volatile String encoding;
  public final String requestContentType;
  public final int requestContentLength;

  public EventMappings mappings;

  public volatile Map<String, List<String>> parameters;
  public volatile Map<String, List<String>> requestHeaders;
  public volatile Map<String, List<String>> responseHeaders;

  public volatile Integer responseStatusCode;
  public volatile String responseMessage;

  public volatile ByteArrayOutputStream inputBody;
  public volatile CharBuffer inputBodyBuffer;
  public Object request;
  
  public final boolean includeHttpInfo;
  
  public HttpRequestData(
    String method,
    String url,
    String ctxPath,
    String ip,
    Integer port,
    String userAgent,
    String requestContentType,
    int requestContentLength,
    boolean includeHttpInfo,
    Object request
  ) {
    super();
    this.method = method;
    this.url = url;
    this.contextPath = ctxPath;
    this.ip = ip;
    this.port = port;
    this.userAgent = userAgent;
    this.request = request;
    this.requestContentType = requestContentType;
    this.requestContentLength = requestContentLength;
    this.includeHttpInfo = includeHttpInfo;
  }

  @Override
  public void finish(RequestContext ctx) {
    super.finish(ctx);
    this.mappings = ctx.getMetadata(EventMappings.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public SourceInfo toSourceInfo() {
    // When the URL carries extra path parameters, the extractor's URL and parameters replace the
    // raw ones. A null result keeps url and parameters as they are.
    ExtraPathInfoExtractor.ExtraPathParams processed = ExtraPathInfoExtractor.checkForExtraParams(this.url, this.parameters);
  
    String requestUrl = url;
    Map<String, List<String>> processedParameters = this.parameters;
    
    if (processed != null) {
      requestUrl = processed.requestUrl;
      processedParameters = processed.parameters;
    }
    if (includeHttpInfo) {
      Pair[] queryHeaders = convertToArray(this.requestHeaders);
      Pair[] responseHeaders = convertToArray(this.responseHeaders);
      // Missing headers only produce a warning; the query is still built with whichever header
      // array is empty.
      if (queryHeaders.length == 0 || responseHeaders.length == 0) {
        log.warn("Missing headers: req={}, resp={}", queryHeaders, responseHeaders);
      }
      return new HttpQueryInfo(
              method,
              requestUrl,
              ip + ":" + port + contextPath,
              queryHeaders,
              getInputBody(),
              convertToArray(processedParameters),
              responseHeaders,
              null,
              this.responseStatusCode,
              this.responseMessage);
    }
    else {
      return new HttpQueryInfo(method, requestUrl);
    }
  }

  @Override
  public EventSummary getSummary(EventMapping eventMapping) {
    // The summary uses the raw url, not the URL rewritten by the extra path extraction in
    // toSourceInfo.
    return new HttpSummary(method, url, contextPath, eventMapping);
  }

  /**
   * A null map gives an empty array. Each value becomes its own pair, so Accept mapped to ["a",
   * "b"] yields two Accept pairs.
   */
  private static Pair[] convertToArray(Map<String, List<String>> headers) {
    if (headers == null) {
      return new Pair[0];
    }
    List<Pair> pairs = new ArrayList<Pair>();
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      for (String val : entry.getValue()) {
        pairs.add(new Pair(entry.getKey(), val));
      }
    }
    return pairs.toArray(new Pair[pairs.size()]);
  }
  
  /**
   * A non-empty byte body takes priority over the character buffer. If both are absent or the byte
   * body is empty and there is no buffer, the result is null.
   */
  public String getInputBody() {
    if (inputBody != null && inputBody.size() > 0) {
      String contentEncoding = getContentEncodings(this.requestHeaders);
      boolean shouldDecompress = hasCompressedEncoding(contentEncoding);
      byte[] data = inputBody.toByteArray();
      if (shouldDecompress) {
        try {
          data = HttpBodyDecoder.decompress(data, contentEncoding);          
        }
        catch (Exception ex) {
          log.trace("Decompressing request body failed", ex);
          // When decompression fails, the body text is replaced by what binaryToString builds from
          // the declared request content length.
          return ContentConverterUtils.binaryToString(this.requestContentLength);
        }
      }

      try {
        // A null encoding falls back to the platform default charset, and an unknown charset name
        // gives null.
        return encoding != null ? new String(data, encoding) : new String(data);
      } catch (UnsupportedEncodingException e) {
        return null;
      }
    }
    
    else if (inputBodyBuffer != null) {
      // The flip switches the buffer from writing to reading. For example, 10 chars written leave
      // position 10, and after the flip the range 0 to 10 is read. Because position is then 0,
      // later calls skip the flip and return the same text.
      if (inputBodyBuffer.position() != 0) {
        inputBodyBuffer.flip();    
      }
      return inputBodyBuffer.toString();
    }
    return null;
  }
  
  /**
   * The header name is matched case-insensitively, the first matching key wins, and its values are
   * joined with commas, so ["gzip", "br"] becomes "gzip,br".
   */
  private static String getContentEncodings(final Map<String, List<String>> headers) {
    if (headers != null) {
      for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
        if ("Content-Encoding".equalsIgnoreCase(entry.getKey())) {
          return StringUtils.join(entry.getValue(), ",");
        }
      }
    }
    return null;
  }

  private static boolean hasCompressedEncoding(String contentEncoding) {
    // A substring check, so a joined value such as "br,gzip" also counts as compressed.
    return contentEncoding != null && (contentEncoding.contains("gzip") || contentEncoding.contains("deflate"));
  }
}
