package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.TemporaryFolder;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An application whose classes are compiled for Java 17 (the servlets in src/test/java17, compiled when a test runs,
 * since the agent's tests compile for Java 8), run under -javaagent: the child JVM serves the servlet on embedded
 * Jetty, calls it once and prints the collected request as the licensed branch of the updates route builds it
 * (RequestDataConverter), read past the licence check.
 */
public class Java17App {

  /** In the child JVM: serves the servlet class args[0] at /app/run and calls it. */
  public static class Child {
    public static void main(String[] args) throws Exception {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler();
      context.setContextPath("/app");
      // Added by class name, so the servlet is loaded from the Java 17 classes on the child's
      // class path.
      context.addServlet(args[0], "/run");
      server.setHandler(context);
      server.start();
      // The connector has no port set, so it takes a free one, readable after start.
      InputStream in = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/app/run").openStream();
      System.out.println("<<answer " + new String(in.readAllBytes(), "UTF-8") + ">>");
      in.close();
      server.stop();
      XRebelRequestBundle bundle = XRebelInjector.getInstance(XRebelRequestBundle.class);
      // Waits up to 100 × 50 ms = 5 s for the request to be collected, since it is finished after
      // its answer is sent.
      for (int i = 0; i < 100 && bundle.getRequests(null).isEmpty(); i++) {
        Thread.sleep(50);
      }
      ChildApp.printConvertedRecords();
    }
  }

  /**
   * Compiles src/test/java17 for Java 17, runs the servlet under the agent with the given metadata (configuration)
   * directory and answers the JSON of its request.
   */
  public static String run(TemporaryFolder tmp, File metadata, String servlet) throws Exception {
    String libs = AgentProcess.location(Server.class) + File.pathSeparator + AgentProcess.location(ServletContextHandler.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.http.HttpField.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.io.EndPoint.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.util.component.LifeCycle.class)
        + File.pathSeparator + AgentProcess.location(org.eclipse.jetty.security.SecurityHandler.class)
        + File.pathSeparator + AgentProcess.location(javax.servlet.Servlet.class)
        + File.pathSeparator + AgentProcess.location(org.h2.Driver.class)
        + File.pathSeparator + AgentProcess.location(org.slf4j.Logger.class);
    File classes = tmp.newFolder("java17-classes");
    // --release 17 needs the JDK running the tests to be 17 or later.
    List<String> javac = new ArrayList<String>(Arrays.asList("--release", "17", "-d", classes.getPath(), "-cp", libs));
    // A relative path, resolved against the test JVM's working directory.
    addSources(new File("src/test/java17"), javac);
    // Null streams send compiler messages to the console; 0 means every source compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

    // The compiled classes come first on the class path, ahead of the test classes and libraries.
    AgentProcess p = AgentProcess.run(tmp.getRoot(), "-javaagent:" + AgentStartTest.agentJar(tmp.newFile("xrebel.jar")),
        "-Dxrebel.metadata.path=" + metadata.getAbsolutePath(), "-cp", classes + File.pathSeparator
        + AgentProcess.location(Java17App.class) + File.pathSeparator + libs, Child.class.getName(), servlet);
    assertEquals(p.output, 0, p.exitCode);
    // The dot does not match line ends, so the group is the JSON up to the last ">>" on the first
    // record line.
    Matcher request = Pattern.compile("<<record \\S+ (.*)>>").matcher(p.output);
    assertTrue(p.output, request.find());
    return request.group(1);
  }

  private static void addSources(File dir, List<String> javac) {
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        addSources(f, javac);
      } else {
        javac.add(f.getPath());
      }
    }
  }
}
