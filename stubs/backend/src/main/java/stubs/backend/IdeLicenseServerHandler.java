/*
 * Stand-in for the licence server that the IDE licensing client (001_com, LeaseManager) asks for
 * leases: every request (new lease, offline lease, renewal) is refused with the server's JSON form
 * {"status": SEATS_EXHAUSTED, "message": reason}.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class IdeLicenseServerHandler implements HttpHandler {

  /** Context path; the client's licence server URL is http://127.0.0.1:port + PATH. */
  public static final String PATH = "/ide-license";

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Backend.body(exchange);
    Backend.send(exchange, 200, "application/json",
        "{\"status\":\"SEATS_EXHAUSTED\",\"message\":\"Refused by the backend stand-in\"}");
  }
}
