package org.zeroturnaround.jrebel.ide.common.build.info;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

/**
 * GET /build-info[?wait=&lt;ms&gt;]: "BUILDING" while an IDE build runs, else "IDLE". With wait, a
 * request made during a build is held until the build ends or the time is up (long polling), so
 * the application learns when the classes it should reload are written.
 */
public class LongPollingBuildInfoHandler implements RequestHandler {

  static final String PATH = "/build-info";

  private final Object lock = new Object();
  /**
   * Guarded by lock.
   */
  private boolean building;

  public LongPollingBuildInfoHandler(BuildInfoProvider provider) {
    provider.registerBuildStatusListener(new BuildInfoProvider.BuildStatusListener() {
      @Override
      public void started() {
        synchronized (lock) {
          building = true;
        }
      }

      @Override
      public void ended() {
        synchronized (lock) {
          building = false;
          // Wakes every held request at once.
          lock.notifyAll();
        }
      }
    });
  }

  @Override
  public boolean handle(HttpExchange exchange) throws IOException {
    // A prefix match, so any path starting with /build-info is handled here.
    if (!exchange.getRequestURI().getPath().startsWith(PATH)) {
      return false;
    }
    long wait = parseWait(exchange.getRequestURI().getQuery());
    boolean nowBuilding;
    synchronized (lock) {
      // The deadline is fixed once, so wakeups do not extend the wait. A wait of 0 answers at
      // once.
      long deadline = System.currentTimeMillis() + wait;
      // Rechecked after every wakeup, so a spurious wakeup keeps waiting.
      while (building && System.currentTimeMillis() < deadline) {
        try {
          // At least 1, because wait(0) would wait forever.
          lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the current state is answered.
          Thread.currentThread().interrupt();
          break;
        }
      }
      nowBuilding = building;
    }
    RequestDelegator.respond(exchange, 200, nowBuilding ? "BUILDING" : "IDLE");
    return true;
  }

  private static long parseWait(String query) {
    if (query != null) {
      for (String part : query.split("&")) {
        if (part.startsWith("wait=")) {
          try {
            // The first wait= wins. Negative values become 0, and a malformed number gives 0. For
            // example, wait=5000 holds up to 5 seconds.
            return Math.max(0, Long.parseLong(part.substring(5)));
          } catch (NumberFormatException e) {
            return 0;
          }
        }
      }
    }
    return 0;
  }
}
