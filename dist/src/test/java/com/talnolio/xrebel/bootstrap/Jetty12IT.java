package com.talnolio.xrebel.bootstrap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On Jetty 12 (ee10) under the agent: the servlet channel reports the request and the servlet
 * API response takes the interceptor, so the request is collected with its URL and status.
 */
public class Jetty12IT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class App {
    public static void main(String[] args) throws Exception {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      // Bound to loopback; the port is read back from the connector after start.
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler("/app");
      context.addServlet(HelloServlet.class, "/hello");
      server.setHandler(context);
      server.start();
      // Label, method, URL and body; a null body sends none.
      ChildApp.call("hello", "GET", "http://127.0.0.1:" + connector.getLocalPort() + "/app/hello", null);
      // Prints what the agent collected, as lines the test matches.
      ChildApp.printCollected();
      server.stop();
    }
  }

  public static class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // 201, not the default 200, so the asserted status can only come from the response.
      resp.setStatus(201);
      resp.setContentType("text/plain");
      resp.getWriter().print("hello");
    }
  }

  @Test
  public void requestIsCollected() throws Exception {
    // Only Jetty's jars and the servlet API and SLF4J are on the child's class path.
    AppUnderAgent app = AppUnderAgent.run(tmp.getRoot(), App.class, "jetty-", "jakarta.servlet-api", "slf4j-api");
    String out = app.process.output;

    assertEquals(out, 0, app.process.exitCode);
    assertTrue(out, out.contains("<<hello 201 hello>>"));
    // body=null since the GET sends none; Content-Type is the first recorded header.
    assertTrue(out, out.matches("(?s).*<<collected GET /app/hello 201 ms=\\d+ body=null headers=Content-Type:text/plain; .*"));
    // The agent's log must show no class failing processing.
    assertFalse(app.log, app.log.contains("could not be processed"));
  }
}
