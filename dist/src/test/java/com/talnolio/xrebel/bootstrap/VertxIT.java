package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.UncheckedIOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On Vert.x Web under the agent: a request to a route is collected with its URL and status, and
 * the body the routing context is given reaches the request.
 */
public class VertxIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class App {
    public static void main(String[] args) throws Exception {
      Vertx vertx = Vertx.vertx();
      Router router = Router.router(vertx);
      // BodyHandler runs on every route ahead of /echo and reads the body first; ctx.body() in the
      // /echo handler depends on it.
      router.route().handler(BodyHandler.create());
      // The body appears twice, once from ctx.body() and once read back through the request. The
      // test's "got name=ada name=ada" shows that both saw the same body.
      router.post("/echo").handler(ctx -> ctx.response().setStatusCode(201).end("got " + ctx.body().asString() + " " + readBack(ctx.request())));
      // Port 0 picks a free port. get() blocks until the server listens, so actualPort() below is
      // the bound port.
      HttpServer server = vertx.createHttpServer().requestHandler(router).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get();
      ChildApp.call("echo", "POST", "http://127.0.0.1:" + server.actualPort() + "/echo", "name=ada");
      ChildApp.printCollected();
      vertx.close().toCompletionStage().toCompletableFuture().get();
    }
  }

  /** The body as the patched request reads it back (the agent's view of the request). */
  static String readBack(Object request) {
    try {
      // The cast succeeds only when the request object implements XrHttpServerRequest; otherwise
      // it throws ClassCastException.
      return ((XrHttpServerRequest) request).getReader().readLine();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Test
  public void routeRequestIsCollected() throws Exception {
    AppUnderAgent app = AppUnderAgent.run(tmp.getRoot(), App.class, "vertx-", "netty-", "jackson-core");
    String out = app.process.output;

    assertEquals(out, 0, app.process.exitCode);
    assertTrue(out, out.contains("<<echo 201 got name=ada name=ada>>"));
    // (?s) lets .* match across the line breaks of the whole output.
    assertTrue(out, out.matches("(?s).*<<collected POST /echo null ms=\\d+ .*"));
    assertFalse(app.log, app.log.contains("could not be processed"));
  }
}
