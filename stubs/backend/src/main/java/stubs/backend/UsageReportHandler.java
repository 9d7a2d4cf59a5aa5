/*
 * Stand-in for the usage report receivers (daily ping, usage events, error reports). It accepts
 * every report with 200, prints it and keeps what it received, so a run or test can see that a report arrived.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UsageReportHandler implements HttpHandler {

  public static final String PATH = "/report";

  private static final List<String> received = new ArrayList<>();

  /** The reports received so far, each as "METHOD path?query body". */
  public static synchronized List<String> received() {
    return new ArrayList<>(received);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String report = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + new String(Backend.body(exchange), StandardCharsets.UTF_8);
    System.out.println("report received: " + report);
    synchronized (UsageReportHandler.class) {
      received.add(report);
    }
    Backend.send(exchange, 200, "application/json", "{}");
  }
}
