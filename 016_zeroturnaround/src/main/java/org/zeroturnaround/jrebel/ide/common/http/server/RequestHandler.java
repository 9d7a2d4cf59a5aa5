package org.zeroturnaround.jrebel.ide.common.http.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * One kind of request of the IDE plug-in's HTTP server.
 */
public interface RequestHandler {

  /** Answers the exchange if its path is this handler's; returns false (and leaves it) otherwise. */
  boolean handle(HttpExchange exchange) throws IOException;
}
