package com.talnolio.xrebel.reqint;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet application on embedded Tomcat: GET /app/hello answers 201 with a short text. Loaded by
 * the test through the class loader that applies the agent's processors to Tomcat and the servlet API.
 */
public class TomcatHelloApp {

  private static Tomcat tomcat;

  public static int start(File baseDir) throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(baseDir.getAbsolutePath());
    tomcat.setHostname("127.0.0.1");
    // Port 0 picks a free port; the address property binds the connector to loopback only.
    tomcat.setPort(0);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context context = tomcat.addContext("/app", baseDir.getAbsolutePath());
    Tomcat.addServlet(context, "hello", new HelloServlet());
    context.addServletMappingDecoded("/hello", "hello");
    tomcat.start();
    // The real port is known only once the connector has started.
    return tomcat.getConnector().getLocalPort();
  }

  public static void stop() throws Exception {
    tomcat.stop();
    // destroy after stop releases the connector and its port, so the next start begins clean.
    tomcat.destroy();
  }

  public static class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setStatus(201);
      resp.setContentType("text/plain");
      resp.getWriter().print("hello");
    }
  }
}
