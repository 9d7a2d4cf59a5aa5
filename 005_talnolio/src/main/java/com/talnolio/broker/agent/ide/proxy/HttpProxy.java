package com.talnolio.broker.agent.ide.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The IDE's HTTP gateway to the JVMs behind a broker: an HTTP proxy on the loopback address. A
 * request for http://&lt;any host&gt;/&lt;path&gt; is sent to &lt;broker&gt;/gateway/&lt;path&gt; with the IDE's token.
 */
public class HttpProxy {

  /**
   * Headers of the hop to this proxy (and the token's): the rest of the request's headers go on to the broker, and the
   * rest of the broker's answer's headers back to the client.
   */
  private static final Set<String> NOT_FORWARDED = Set.of("authorization", "connection", "content-length", "expect", "host", "upgrade", "transfer-encoding");

  private final URI brokerBase;
  private final String token;
  private final HttpClient client;
  /**
   * Null while stopped, and guarded by this object's lock.
   */
  private HttpServer server;

  public HttpProxy(URI brokerBase, String token, HttpClient client) {
    this.brokerBase = brokerBase;
    this.token = token;
    this.client = client;
  }

  public synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    // Listens on loopback only, and port 0 picks a free port, so each start after a stop may get a
    // different port. A backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // No executor is set, so requests run one at a time on the server's own thread, and a slow
    // broker holds up the next request.
    server.createContext("/", this::forward);
    server.start();
  }

  public synchronized void stop() {
    if (server != null) {
      // A delay of 0 stops without waiting for exchanges in progress.
      server.stop(0);
      server = null;
    }
  }

  /** The port it listens on, or -1 when stopped. */
  public synchronized int getPort() {
    return server == null ? -1 : server.getAddress().getPort();
  }

  private void forward(HttpExchange exchange) throws IOException {
    try (InputStream body = exchange.getRequestBody()) {
      String path = exchange.getRequestURI().getRawPath();
      String query = exchange.getRequestURI().getRawQuery();
      // Raw path and query keep their percent-encoding: "/api/x?a=1" goes to
      // "<broker>/gateway/api/x?a=1". The absolute path replaces any path of brokerBase.
      URI target = brokerBase.resolve("/gateway" + path + (query == null ? "" : "?" + query));
      // Request and answer bodies are held whole in memory.
      byte[] bytes = body.readAllBytes();
      HttpRequest.Builder request = HttpRequest.newBuilder(target)
          .method(exchange.getRequestMethod(), bytes.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(bytes));
      if (token != null) {
        request.header("Authorization", "Bearer " + token);
      }
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
        // Host, connection, content-length, expect and upgrade are restricted headers that
        // HttpRequest.Builder rejects. Dropping the client's Authorization leaves only the IDE
        // token.
        if (!NOT_FORWARDED.contains(header.getKey().toLowerCase(Locale.ROOT))) {
          header.getValue().forEach(value -> request.header(header.getKey(), value));
        }
      }
      HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
        // HTTP/2 pseudo-headers (":status") are not headers of the answer to the client.
        if (!header.getKey().startsWith(":") && !NOT_FORWARDED.contains(header.getKey().toLowerCase(Locale.ROOT))) {
          exchange.getResponseHeaders().put(header.getKey(), header.getValue());
        }
      }
      byte[] answer = response.body();
      // A length of -1 declares an empty body, so an empty answer sends no body at all.
      exchange.sendResponseHeaders(response.statusCode(), answer.length == 0 ? -1 : answer.length);
      if (answer.length > 0) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(answer);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      // 503 on interrupt and 502 on a failure to reach the broker, both without a body.
      exchange.sendResponseHeaders(503, -1);
    } catch (IOException e) {
      exchange.sendResponseHeaders(502, -1);
    } finally {
      exchange.close();
    }
  }
}
