/*
 * Summarizes an HTTP request by method, URL and optional context path. The aggregation upper-cases
 * the method, strips the context path and replaces variable-looking segments with "*".
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.HttpAggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.Collections;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class HttpSummary extends EventSummary {

  private static final Pattern VAR_PATTERN = Pattern.compile("/([0-9-]+|[0-9a-f]{32}|(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}))(?=[/?#;]|$)", Pattern.CASE_INSENSITIVE);

  public final String method;
  public final String url;
  @Nullable
  public final String contextPath;

  public HttpSummary(String method, String url, String contextPath) {
    this(method, url, contextPath, null);
  }

  public HttpSummary(String method, String url, String contextPath, EventMapping mapping) {
    super(EventType.http, mapping);
    this.method = method;
    this.url = url;
    this.contextPath = contextPath;
  }

  private HttpSummary() {
    super(null);
    this.method = null;
    this.url = null;
    this.contextPath = null;
  }

  @Override
  public HttpAggregation toAggregation() {
    String url = this.url;
    if (contextPath != null && url.startsWith(contextPath)) {
      url = url.substring(contextPath.length(), url.length());

      if (!url.startsWith("/")) {
        url = "/" + url;
      }
    }

    return new HttpAggregation(new TreeSet<String>(Collections.singleton(method.toUpperCase())), VAR_PATTERN.matcher(url).replaceAll("/*"));
  }

}
