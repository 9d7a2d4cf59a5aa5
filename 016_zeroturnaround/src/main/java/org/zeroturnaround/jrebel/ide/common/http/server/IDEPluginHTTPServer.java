package org.zeroturnaround.jrebel.ide.common.http.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The HTTP server of one IDE project that applications started with the agent call back (the
 * agent is told its URL). It listens on the loopback address on a free port.
 */
public class IDEPluginHTTPServer {

  private static final Log log = Log.getInstance(IDEPluginHTTPServer.class);

  private final String serverId;
  private final RequestDelegator delegator;
  private HttpServer server;
  private ExecutorService executor;

  public IDEPluginHTTPServer(String serverId, RequestDelegator delegator) {
    this.serverId = serverId;
    this.delegator = delegator;
  }

  public synchronized void start() {
    // A second start while running keeps the current server and its port.
    if (server != null) {
      return;
    }
    try {
      // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rebel-ide-http-" + serverId);
        // Daemon threads keep the handler pool from holding the JVM open.
        t.setDaemon(true);
        return t;
      });
      server.setExecutor(executor);
      server.createContext("/", delegator);
      server.start();
      log.info("IDE HTTP server for {} listens at {}", serverId, getNotificationUrl());
    } catch (IOException e) {
      // Leaves the server stopped, so getNotificationUrl returns null and a later start tries
      // again.
      server = null;
      log.error("Failed to start the IDE HTTP server", e);
    }
  }

  public synchronized void stop() {
    if (server != null) {
      // Delay 0 closes at once without waiting for running exchanges; shutdownNow then interrupts
      // the handler threads.
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  public String getServerId() {
    return serverId;
  }

  /** http://127.0.0.1:&lt;port&gt;/ while the server runs, else null. */
  public synchronized String getNotificationUrl() {
    if (server == null) {
      return null;
    }
    InetSocketAddress address = server.getAddress();
    return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
  }
}
