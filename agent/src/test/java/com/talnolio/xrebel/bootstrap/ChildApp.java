package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.RequestDataConverter;
import com.talnolio.xrebel.WebResponse;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Used by the applications that the ITs run under the agent: calls the application and prints the
 * answer, and prints each request the agent collected, read from its request bundle behind the
 * licence check (as UpdatesRouteTest reads it), one line
 * {@code <<collected METHOD URL STATUS ms=.. body=.. headers=.. mapping=..>>} per request.
 */
public final class ChildApp {

  private ChildApp() {
  }

  /** Sends the request (a body for POST) and prints {@code <<name STATUS answer>>}. */
  public static void call(String name, String method, String url, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Must be set before the connection is used; the body write below opens it.
    c.setRequestMethod(method);
    if (body != null) {
      // Required before getOutputStream; setting Content-Type also has to come before the write.
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/plain");
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    // getInputStream throws for 4xx/5xx. A null error stream is printed as an empty answer.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    System.out.println("<<" + name + " " + c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)) + ">>");
  }

  public static void printCollected() throws InterruptedException {
    Thread.sleep(1000); // a request is finished after its answer is sent
    XRebelRequestBundle bundle = XRebelInjector.get().getInstance(XRebelRequestBundle.class);
    for (RequestContext request : bundle.getRequests(null)) {
      // Records that are not HTTP requests have no response headers to print, so they are skipped.
      if (!(request.requestData instanceof HttpRequestData)) {
        continue;
      }
      HttpRequestData data = (HttpRequestData) request.requestData;
      HttpQueryInfo info = (HttpQueryInfo) data.toSourceInfo();
      StringBuilder headers = new StringBuilder();
      for (Pair header : info.responseHeaders) {
        headers.append(header.name).append(':').append(header.value).append(';');
      }
      // ms is end minus start of the collected request. Mapping is the last mapping recorded, or
      // null when none was recorded.
      System.out.println("<<collected " + data.method + " " + data.url + " " + info.responseCode + " ms=" + (data.end - data.start)
          + " body=" + info.requestBody + " headers=" + headers
          + " mapping=" + (data.mappings == null ? null : ((HttpMappingInfo) data.mappings.getLast()).pathMapping) + ">>");
    }
  }

  /**
   * Prints each collected record as the licensed branch of the updates route builds it (RequestDataConverter), one line
   * {@code <<record ID JSON>>}, or {@code <<record ID not converted>>} where the conversion takes more than 10 s.
   */
  public static void printConvertedRecords() throws Exception {
    RequestDataConverter converter = XRebelInjector.getInstance(RequestDataConverter.class);
    // A daemon thread, so a conversion that never ends cannot keep the child JVM alive; the
    // executor is never shut down.
    ExecutorService converting = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    });
    for (RequestContext request : XRebelInjector.getInstance(XRebelRequestBundle.class).getRequests(null)) {
      Future<String> json = converting.submit(() -> json(converter.buildRequestData(request)));
      try {
        // Each record gets at most 10 s; a timeout prints "not converted" instead of failing the
        // child.
        System.out.println("<<record " + request.requestData.requestId + " " + json.get(10, TimeUnit.SECONDS) + ">>");
      } catch (TimeoutException e) {
        System.out.println("<<record " + request.requestData.requestId + " not converted>>");
      }
    }
  }

  /**
   * Writes the object through WebResponse into a string instead of to a real server response.
   */
  private static String json(Object wire) throws IOException {
    StringBuilder body = new StringBuilder();
    // The proxy only records __xr__write arguments; every other call on the response is ignored
    // and answers null.
    WebResponse.ofJson(wire).writeToServer((XrHttpServerResponse) Proxy.newProxyInstance(ChildApp.class.getClassLoader(),
        new Class<?>[] {XrHttpServerResponse.class}, (proxy, method, args) -> {
          if (method.getName().equals("__xr__write")) {
            body.append(args[0]);
          }
          return null;
        }), null);
    return body.toString();
  }
}
