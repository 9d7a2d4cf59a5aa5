package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Used by the applications that the ITs run under the agent: calls the application and prints the
 * answer, and prints each request the agent collected, read from its request bundle behind the
 * licence check (as UpdatesRouteTest reads it), one line
 * {@code <<collected METHOD URL STATUS ms=.. body=.. headers=.. mapping=..>>} per request.
 */
final class ChildApp {

  private ChildApp() {
  }

  /** Sends the request (a body for POST) and prints {@code <<name STATUS answer>>}. */
  static void call(String name, String method, String url, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/plain");
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    System.out.println("<<" + name + " " + c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)) + ">>");
  }

  static void printCollected() throws InterruptedException {
    Thread.sleep(1000); // a request is finished after its answer is sent
    XRebelRequestBundle bundle = XRebelInjector.get().getInstance(XRebelRequestBundle.class);
    for (RequestContext request : bundle.getRequests(null)) {
      if (!(request.requestData instanceof HttpRequestData)) {
        continue;
      }
      HttpRequestData data = (HttpRequestData) request.requestData;
      HttpQueryInfo info = (HttpQueryInfo) data.toSourceInfo();
      StringBuilder headers = new StringBuilder();
      for (Pair header : info.responseHeaders) {
        headers.append(header.name).append(':').append(header.value).append(';');
      }
      System.out.println("<<collected " + data.method + " " + data.url + " " + info.responseCode + " ms=" + (data.end - data.start)
          + " body=" + info.requestBody + " headers=" + headers
          + " mapping=" + (data.mappings == null ? null : ((HttpMappingInfo) data.mappings.getLast()).pathMapping) + ">>");
    }
  }
}
