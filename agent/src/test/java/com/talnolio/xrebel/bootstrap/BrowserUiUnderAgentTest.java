package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.reqint.JettyHelloApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Under -javaagent, without a licence: the request plug-in collects the application's requests (with the status
 * and the content type the servlet set, read from the request bundle behind the licence check), the UI
 * plug-in's router answers {@code <ctx>/xrebel} (path parameters stripped) with the UI page and sends the API paths through the dispatcher's
 * routes (init, the licensing route's activation page, 404 for an unknown route), and an HTML page of the
 * application gets the toolbar while a plain-text answer is left alone; the session route takes a snapshot of the
 * application's HTTP session.
 */
public class BrowserUiUnderAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The application: Jetty with /app/hello and /app/page; it calls itself and prints what it got. */
  public static class UiApp {
    public static void main(String[] args) throws Exception {
      String base = "http://127.0.0.1:" + JettyHelloApp.start() + "/app/";
      // The API routes sit under the same segment the UI page reports as xrPrefix, which is
      // asserted below.
      String api = base + "a65f4bf22bdd793dca6963ffe7fa0c62/";
      // The cookie manager lets the later calls share one HTTP session, which the session snapshot
      // must find.
      java.net.CookieHandler.setDefault(new java.net.CookieManager());
      for (String url : new String[] {base + "hello", base + "page", base + "xrebel;jsessionid=1", api + "init", api + "licensing/start", api + "nope",
          base + "cart", api + "session?command=take-snapshot"}) {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws for 4xx/5xx, so the 404 body is read from the error stream. That
        // stream can be null, hence the null check in the loop.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
          body.write(buf, 0, n);
        }
        // Newlines are flattened so each answer stays on one marker line. The path is printed
        // relative to base, e.g. "<<hello 201 hello>>".
        System.out.println("<<" + url.substring(base.length()) + " " + c.getResponseCode() + " " + body.toString("UTF-8").replace('\n', ' ') + ">>");
      }
      ChildApp.printCollected();
      JettyHelloApp.stop();
    }
  }

  @Test
  public void routesAnswerAndTheToolbarIsInjected() throws Exception {
    File metadata = tmp.newFolder("metadata");
    // Each Jetty module is its own jar, so one class from each is used to locate it.
    String cp = AgentProcess.location(UiApp.class) + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.server.Server.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.servlet.ServletContextHandler.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.http.HttpField.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.io.EndPoint.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.util.component.LifeCycle.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.security.SecurityHandler.class)
        + File.pathSeparator + AgentProcess.location(javax.servlet.Servlet.class);
    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + AgentStartTest.agentJar(tmp.newFile("xrebel.jar")).getAbsolutePath(),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", cp, UiApp.class.getName());

    assertEquals(p.output, 0, p.exitCode);
    assertTrue(p.output, p.output.contains("<<hello 201 hello>>"));
    // The toolbar div must follow the page's own content, which shows it was injected into the
    // application's HTML.
    assertTrue(p.output, p.output.matches("(?s).*<<page 200 <html><body><p>Hello</p><div id=\"profiler-toolbar\".*"));
    assertTrue(p.output, p.output.matches("(?s).*<<xrebel;jsessionid=1 200 <!DOCTYPE html>.*var xrPrefix = \"a65f4bf22bdd793dca6963ffe7fa0c62\".*"));
    assertTrue(p.output, p.output.matches("(?s).*<<a65f4bf22bdd793dca6963ffe7fa0c62/init 200 \\{.*\"license\":.*\"unlicensed\".*"));
    assertTrue(p.output, p.output.matches("(?s).*<<a65f4bf22bdd793dca6963ffe7fa0c62/licensing/start 200 .*<form method=\"POST\" action=\"activate\".*"));
    assertTrue(p.output, p.output.contains("<<a65f4bf22bdd793dca6963ffe7fa0c62/nope 404 Component 'nope' not found:"));
    String log = new String(Files.readAllBytes(new File(metadata, "xrebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Initializing core module com.talnolio.xrebel.reqint.RequestIntegrationModule"));
    assertTrue(log, log.contains("Finishing up with context HTTP"));
    // the context hook alone reports a request: the session route runs in the context's session scope, one trace per request
    assertTrue(p.output, p.output.matches("(?s).*<<a65f4bf22bdd793dca6963ffe7fa0c62/session\\?command=take-snapshot 200 \\{.*\"totalSize\":[1-9].*"));
    assertFalse(log, log.contains("Failed to start tracecontext"));
    // Status 201 and text/plain come from what the servlet set, not from defaults.
    assertTrue(p.output, p.output.matches("(?s).*<<collected GET /app/hello 201 ms=\\d+ body=null headers=Content-Type:text/plain; .*"));
  }
}
