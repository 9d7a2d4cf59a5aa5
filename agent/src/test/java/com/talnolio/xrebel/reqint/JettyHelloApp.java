package com.talnolio.xrebel.reqint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet application on embedded Jetty: GET /app/hello answers 201 with a short text, GET
 * /app/page an HTML page, GET /app/cart puts a cart into the HTTP session. Loaded by the tests through the class loader that applies the agent's
 * processors to Jetty and the servlet API.
 */
public class JettyHelloApp {

  /**
   * Static so that stop() reaches the server that start() created, which allows one server at a
   * time.
   */
  private static Server server;

  public static int start() throws Exception {
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    // Port 0 lets the OS pick a free port; getLocalPort reports it only after start.
    connector.setPort(0);
    server.addConnector(connector);
    // SESSIONS is needed for CartServlet's getSession.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/app");
    context.addServlet(HelloServlet.class, "/hello");
    context.addServlet(PageServlet.class, "/page");
    context.addServlet(CartServlet.class, "/cart");
    server.setHandler(context);
    server.start();
    return connector.getLocalPort();
  }

  public static void stop() throws Exception {
    server.stop();
  }

  public static class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // A status other than the default 200, so the test can tell the recorded status came from
      // this response.
      resp.setStatus(201);
      resp.setContentType("text/plain");
      resp.getWriter().print("hello");
    }
  }

  public static class PageServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html;charset=UTF-8");
      resp.getWriter().print("<html><body><p>Hello</p></body></html>");
    }
  }

  public static class CartServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      req.getSession().setAttribute("cart", new java.util.ArrayList<String>(java.util.Arrays.asList("tea", "milk")));
      resp.getWriter().print("cart");
    }
  }
}
