/*
 * Stand-in for the trial registration service that the IDE licensing client (001_com, HeadlessTrialAPI)
 * calls. Its availability ping ("?ping") answers that the service is up; every registration, by GET
 * (form in the query) or by POST (JSON form), is refused with the service's JSON form
 * {"status": non-zero, "content": reason}, which the client turns into a failed activation.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class IdeTrialRegistrationHandler implements HttpHandler {

  /** Context path; the client's setting rebel.ide.staging_url points at http://127.0.0.1:port + PATH. */
  public static final String PATH = "/ide-trial";

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Backend.body(exchange);
    if ("ping".equals(exchange.getRequestURI().getRawQuery())) {
      Backend.send(exchange, 200, "application/json", "{\"status\":0,\"content\":\"up\"}");
    }
    else {
      Backend.send(exchange, 200, "application/json",
          "{\"status\":-1,\"content\":\"Trial registration refused by the backend stand-in\"}");
    }
  }
}
