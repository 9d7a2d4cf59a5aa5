package com.talnolio.xrebel.bootstrap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Across two JVMs under -javaagent, without a licence: a request of application A calls application B over
 * HttpURLConnection; B's agent links the request and answers its id, A's agent fetches that request from B's
 * internalUpdates route, and B's route refuses it because there is no licence.
 */
public class RemoteCallUnderAgentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Jetty on 127.0.0.1:args[0] with /app/hello; with a URL in args[1] it calls that URL and calls its own /hello once. */
  public static class App {
    public static void main(final String[] args) throws Exception {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      connector.setPort(Integer.parseInt(args[0]));
      server.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler();
      context.setContextPath("/app");
      context.addServlet(new ServletHolder(new HttpServlet() {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          // With a URL the servlet answers what that URL returned, so A prints B's "hello".
          resp.getWriter().print(args.length > 1 ? read(new URL(args[1])) : "hello");
        }
      }), "/hello");
      server.setHandler(context);
      server.start();
      try {
        if (args.length > 1) {
          System.out.println("<<" + read(new URL("http://127.0.0.1:" + connector.getLocalPort() + "/app/hello")) + ">>");
          Thread.sleep(3000); // the remote request is fetched after the answer
        } else {
          // Resolved against the working directory that AgentProcess.run gave B.
          while (!new File("stop").exists()) {
            Thread.sleep(200);
          }
        }
      } finally {
        server.stop();
      }
    }

    static String read(URL url) throws IOException {
      InputStream in = url.openStream();
      try {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
    }
  }

  @Test
  public void callIsLinkedAndTheFetchIsRefusedWithoutLicence() throws Exception {
    final File agent = AgentStartTest.agentJar(tmp.newFile("xrebel.jar"));
    final String cp = AgentProcess.location(App.class) + File.pathSeparator + AgentProcess.location(Server.class)
        + File.pathSeparator + AgentProcess.location(ServletContextHandler.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.http.HttpField.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.io.EndPoint.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.util.component.LifeCycle.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.security.SecurityHandler.class)
        + File.pathSeparator + AgentProcess.location(javax.servlet.Servlet.class);
    // Binds port 0 to get a free port number, then releases it so B can listen on it.
    ServerSocket free = new ServerSocket(0);
    final int port = free.getLocalPort();
    free.close();
    final File dirB = tmp.newFolder("b");
    ExecutorService background = Executors.newSingleThreadExecutor();
    try {
      Future<AgentProcess> b = background.submit(new Callable<AgentProcess>() {
        public AgentProcess call() throws Exception {
          // B gets no URL, so it serves until a "stop" file appears in dirB.
          return AgentProcess.run(dirB, "-javaagent:" + agent.getAbsolutePath(), "-Dxrebel.metadata.path=" + dirB.getAbsolutePath(),
              "-cp", cp, App.class.getName(), String.valueOf(port));
        }
      });
      // Waits up to 300 × 100 ms = 30 s for B to accept connections before A calls it.
      for (int i = 0; i < 300 && !listening(port); i++) {
        Thread.sleep(100);
      }
      File dirA = tmp.newFolder("a");
      AgentProcess a = AgentProcess.run(dirA, "-javaagent:" + agent.getAbsolutePath(), "-Dxrebel.metadata.path=" + dirA.getAbsolutePath(),
          "-cp", cp, App.class.getName(), "0", "http://127.0.0.1:" + port + "/app/hello");
      // B only ends once this file exists; b.get() would otherwise wait until B's timeout.
      new File(dirB, "stop").createNewFile();
      assertEquals(b.get().output, 0, b.get().exitCode);
      assertTrue(a.output, a.output.contains("<<hello>>"));

      String logB = new String(Files.readAllBytes(new File(dirB, "xrebel.log").toPath()), StandardCharsets.UTF_8);
      // The id of B's request, which A's log must name when B's route refuses the fetch.
      Matcher started = Pattern.compile("Started context HTTP #(\\S+)").matcher(logB);
      assertTrue(logB, started.find());
      // Shows that A's agent reached B's internalUpdates route.
      assertTrue(logB, logB.contains("a65f4bf22bdd793dca6963ffe7fa0c62/internalUpdates"));
      String logA = new String(Files.readAllBytes(new File(dirA, "xrebel.log").toPath()), StandardCharsets.UTF_8);
      assertTrue(logA, logA.contains("HttpucCollector: Setting request headers")); // the call in a request has its query by then
      assertTrue(logA, logA.contains("remote responded for " + started.group(1) + " with HTTP/1.1 403 Forbidden, ") && logA.contains(" error: Unlicensed"));
    } finally {
      // Also created here, so B ends even when an assertion above fails.
      new File(dirB, "stop").createNewFile();
      background.shutdown();
    }
  }

  private static boolean listening(int port) {
    try {
      new Socket("127.0.0.1", port).close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
