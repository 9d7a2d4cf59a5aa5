package com.talnolio.xrebel.bootstrap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On a jakarta container: an application on embedded Tomcat 10.1 under the agent answers
 * normally; a servlet's request is collected with its URL, status, time, response header and the
 * body it read through the servlet module's jakarta stream wrapper, and a Jersey resource's request
 * with the mapping the Jersey discoverer found; an error sent after the output stream was taken
 * keeps its status.
 */
public class TomcatJakartaIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class App {
    public static void main(String[] args) throws Exception {
      Tomcat tomcat = new Tomcat();
      // A fresh temporary base directory for Tomcat.
      String base = Files.createTempDirectory("tomcat").toString();
      tomcat.setBaseDir(base);
      // Port 0 takes a free port, read back after start.
      tomcat.setPort(0);
      tomcat.getConnector().setProperty("address", "127.0.0.1");
      Context context = tomcat.addContext("/app", base);
      Tomcat.addServlet(context, "echo", new EchoServlet());
      context.addServletMappingDecoded("/echo", "echo");
      Tomcat.addServlet(context, "conflict", new ConflictServlet());
      context.addServletMappingDecoded("/conflict", "conflict");
      Tomcat.addServlet(context, "jersey", new ServletContainer(new ResourceConfig(HelloResource.class)));
      context.addServletMappingDecoded("/api/*", "jersey");
      tomcat.start();
      String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app/";
      // Form text in the body, to be read by EchoServlet and recorded as the request body.
      ChildApp.call("echo", "POST", url + "echo", "name=ada");
      ChildApp.call("api", "GET", url + "api/hello/ada", null);
      ChildApp.call("conflict", "GET", url + "conflict", null);
      ChildApp.printCollected();
      tomcat.stop();
      tomcat.destroy();
    }
  }

  public static class EchoServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      InputStream in = req.getInputStream();
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      resp.setStatus(201);
      resp.setHeader("X-Echo", "yes");
      // Prints the input stream's class name, showing whether the request stream was wrapped.
      resp.getWriter().print(in.getClass().getName() + " read " + body);
    }
  }

  /** Sends an error after its output stream is in use: the agent's hook before sendError must not fail it. */
  public static class ConflictServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Takes the output stream before sendError.
      resp.getOutputStream();
      resp.sendError(409, "taken");
    }
  }

  @Path("hello")
  public static class HelloResource {
    @GET
    @Path("{name}")
    public String hello(@PathParam("name") String name) {
      return "hello " + name;
    }
  }

  @Test
  public void requestsAreCollected() throws Exception {
    // javax.servlet-api too: an application may hold both servlet APIs
    AppUnderAgent app = AppUnderAgent.run(tmp.getRoot(), App.class, "tomcat-", "jersey-", "jakarta.", "hk2-", "osgi-resource-locator",
        "aopalliance-repackaged", "javassist-", "javax.servlet-api");
    String out = app.process.output;

    assertEquals(out, 0, app.process.exitCode);
    // The wrapper's class name proves the body went through the servlet module's jakarta stream.
    assertTrue(out, out.contains("<<echo 201 com.talnolio.xrebel.sdk.servlet.WrappingServletInputStreamJakarta read name=ada>>"));
    assertTrue(out, out.contains("<<api 200 hello ada>>"));
    // Only the status is checked; the error page's text is not.
    assertTrue(out, out.contains("<<conflict 409 "));
    assertTrue(out, out.matches("(?s).*<<collected POST /app/echo 201 ms=\\d+ body=name=ada headers=X-Echo:yes;.*"));
    // The mapping is the template Jersey matched, not the requested path.
    assertTrue(out, out.matches("(?s).*<<collected GET /app/api/hello/ada 200 ms=\\d+ .* mapping=/hello/\\{name\\}>>.*"));
    assertFalse(app.log, app.log.contains("could not be processed"));
  }
}
