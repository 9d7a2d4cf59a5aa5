package org.zeroturnaround.jrebel.ide.common.http.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Hands each request to the first handler that takes it; 404 when none does, 500 when the handler fails.
 */
public class RequestDelegator implements HttpHandler {

  private static final Log log = Log.getInstance(RequestDelegator.class);

  private final RequestHandler[] handlers;

  public RequestDelegator(RequestHandler... handlers) {
    this.handlers = handlers;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      // Handlers are tried in constructor order, so an earlier handler whose path prefix also
      // matches hides the later ones.
      for (RequestHandler handler : handlers) {
        if (handler.handle(exchange)) {
          return;
        }
      }
      respond(exchange, 404, "Not found");
    } catch (Exception e) {
      // Any exception, runtime ones included, becomes a 500 instead of reaching the server's
      // thread.
      log.error("Failed to handle " + exchange.getRequestURI(), e);
      respond(exchange, 500, "Error");
    } finally {
      // Runs on every path, so handlers need not close the exchange themselves.
      exchange.close();
    }
  }

  /** Sends a plain-text answer. */
  public static void respond(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    // Length -1 means no body; 0 would announce a chunked body of unknown length.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
