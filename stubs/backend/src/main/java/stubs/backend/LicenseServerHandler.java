/*
 * Stand-in for the licence server and the trial registration service that the agent calls
 * (licence leases, seat reservation, activation, online/trial registration). It refuses every
 * request: the answer is the licence server's JSON status form with a non-success status code,
 * which the agent turns into a rejected licence or an activation error.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class LicenseServerHandler implements HttpHandler {

  /** Context path; a licence server URL given to the agent points at http://127.0.0.1:port + PATH. */
  public static final String PATH = "/license";

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Backend.body(exchange);
    Backend.send(exchange, 403, "application/json",
        "{\"statusCode\":\"INVALID_CREDENTIALS\",\"statusMessage\":\"Refused by the backend stand-in\"}");
  }
}
