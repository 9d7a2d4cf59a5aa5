package org.zeroturnaround.jrebel.ide.common.build.info;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

/**
 * A request handler with a clean-up to run when the server goes away.
 */
public class ClosableRequestHandler implements RequestHandler {

  private final RequestHandler delegate;
  private final Runnable onClose;

  public ClosableRequestHandler(RequestHandler delegate, Runnable onClose) {
    this.delegate = delegate;
    this.onClose = onClose;
  }

  @Override
  public boolean handle(HttpExchange exchange) throws IOException {
    // Requests pass straight through; only close adds behaviour.
    return delegate.handle(exchange);
  }

  public void close() {
    // Runs on every call, including repeats.
    onClose.run();
  }
}
