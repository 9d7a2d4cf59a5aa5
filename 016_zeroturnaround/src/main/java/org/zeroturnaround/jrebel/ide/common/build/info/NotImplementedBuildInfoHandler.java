package org.zeroturnaround.jrebel.ide.common.build.info;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

/**
 * Answers build-info requests with 501 when the IDE does not report its builds.
 */
public class NotImplementedBuildInfoHandler implements RequestHandler {

  @Override
  public boolean handle(HttpExchange exchange) throws IOException {
    // Prefix match, so sub-paths of the build-info path are answered here too; any other path goes
    // on to the next handler.
    if (!exchange.getRequestURI().getPath().startsWith(LongPollingBuildInfoHandler.PATH)) {
      return false;
    }
    // The delegator closes the exchange after this returns.
    RequestDelegator.respond(exchange, 501, "Not implemented");
    return true;
  }
}
