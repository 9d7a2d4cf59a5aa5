package com.talnolio.xrebel.bootstrap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Micronaut (3.10) and Quarkus (3.15), whose applications need their build tools: their
 * request classes from Maven Central are loaded under the agent, and the agent's log says which
 * processor transformed each (none failed).
 */
public class MicronautQuarkusIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Loads the classes named as arguments, so the agent's transformer runs over them. */
  public static class App {
    public static void main(String[] args) throws Exception {
      // Arguments, when given, replace the default class list.
      for (String name : args.length > 0 ? args : CLASSES) {
        // false: loading is enough for the transformer to run, and no static initializer runs, so
        // libraries needed only for initialization may be absent.
        Class.forName(name, false, App.class.getClassLoader());
        System.out.println("<<loaded " + name + ">>");
      }
      Thread.sleep(1000); // the agent's log is written by a daemon thread
    }
  }

  /**
   * Each name here has a matching assertProcessed call in the test.
   */
  static final String[] CLASSES = {"io.micronaut.http.server.netty.NettyHttpRequest", "io.micronaut.http.netty.NettyMutableHttpResponse",
      "io.micronaut.web.router.AbstractRouteMatch", "io.micronaut.http.server.netty.RoutingInBoundHandler",
      "io.quarkus.resteasy.runtime.standalone.VertxHttpResponse", "io.quarkus.vertx.http.runtime.ResumingRequestWrapper"};

  @Test
  public void processorsApplyToTheRealClasses() throws Exception {
    // Only jars with these name prefixes reach the child, enough for the listed classes to load.
    AppUnderAgent app = AppUnderAgent.run(tmp.getRoot(), App.class, "micronaut-", "netty-", "reactive-streams", "reactor-core", "jakarta.",
        "slf4j-api", "quarkus-", "resteasy-", "vertx-", "jackson-core", "jboss-logging", "smallrye-", "microprofile-", "arc-", "mutiny");
    String log = app.log;

    assertEquals(app.process.output, 0, app.process.exitCode);
    assertProcessed(log, "io/micronaut/http/server/netty/NettyHttpRequest", "micronaut.XrHttpServerRequestCBP", "micronaut.HttpServerRequestImplCBP");
    assertProcessed(log, "io/micronaut/http/netty/NettyMutableHttpResponse", "micronaut.XrHttpServerResponseCBP", "micronaut.HttpServerResponseImplCBP");
    assertProcessed(log, "io/micronaut/web/router/AbstractRouteMatch", "micronaut.RouteMatchCBP");
    assertProcessed(log, "io/micronaut/http/server/netty/RoutingInBoundHandler", "micronaut.RoutingInboundHandlerCBP");
    assertProcessed(log, "io/quarkus/resteasy/runtime/standalone/VertxHttpResponse", "quarkus.VertxHttpResponseCBP");
    // One class is expected to pass through processors of two modules.
    assertProcessed(log, "io/quarkus/vertx/http/runtime/ResumingRequestWrapper", "micronaut.XrHttpServerRequestCBP", "vertx.XrHttpServerRequestSetContentCBP");
    assertFalse(log, log.contains("could not be processed"));
  }

  /**
   * Every listed processor must have processed the class; one missing fails with the whole log.
   */
  private static void assertProcessed(String log, String className, String... processors) {
    for (String processor : processors) {
      // Matched up to '@', so any instance suffix in the log line passes.
      assertTrue(className + " " + processor + "\n" + log,
          log.contains("Class '" + className + "' processed by 'com.talnolio.xrebel.reqint." + processor + "@"));
    }
  }
}
