package com.talnolio.xrebel.bootstrap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** On Reactor Netty under the agent: a request to an HTTP route is collected with its URL. */
public class ReactorNettyIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class App {
    public static void main(String[] args) throws Exception {
      // Port 0 takes a free port; server.port() reads it back.
      DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
          .route(routes -> routes.get("/hello", (req, res) -> res.status(201).sendString(Mono.just("hello")))).bindNow();
      ChildApp.call("hello", "GET", "http://127.0.0.1:" + server.port() + "/hello", null);
      ChildApp.printCollected();
      server.disposeNow();
    }
  }

  @Test
  public void routeRequestIsCollected() throws Exception {
    // Only Reactor, Netty and Reactive Streams jars reach the child's class path.
    AppUnderAgent app = AppUnderAgent.run(tmp.getRoot(), App.class, "reactor-", "netty-", "reactive-streams");
    String out = app.process.output;

    assertEquals(out, 0, app.process.exitCode);
    assertTrue(out, out.contains("<<hello 201 hello>>"));
    // Only the method and path are checked, not status or headers.
    assertTrue(out, out.matches("(?s).*<<collected GET /hello .*"));
    assertFalse(app.log, app.log.contains("could not be processed"));
  }
}
