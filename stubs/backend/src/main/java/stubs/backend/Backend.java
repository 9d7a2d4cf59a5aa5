/*
 * Stand-in for the vendor's servers that the project calls (licence server, trial registration, update check and
 * download, usage reports, the remote sync end). Not the real service: a small HTTP server on 127.0.0.1 that refuses
 * every licence and trial request and answers the rest the plainest working way. Each area registers its contexts here.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Backend {

  /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> send(exchange, 404, "text/plain", "no such route"));
    server.createContext(LicenseServerHandler.PATH, new LicenseServerHandler());
    server.createContext(UpdateSiteHandler.PATH, new UpdateSiteHandler());
    server.createContext(UsageReportHandler.PATH, new UsageReportHandler());
    server.createContext(RemotingSyncHandler.PATH, new RemotingSyncHandler());
    server.createContext(IdeTrialRegistrationHandler.PATH, new IdeTrialRegistrationHandler());
    server.createContext(IdeLicenseServerHandler.PATH, new IdeLicenseServerHandler());
    server.start();
    return server;
  }

  /**
   * Starts the server as its command line does: [port [version jar]]. With a version and an agent jar the update site
   * offers that jar as that version (its build is the jar's Implementation-Version).
   */
  public static HttpServer start(String... args) throws IOException {
    if (args.length > 2) {
      try (JarFile jar = new JarFile(args[2])) {
        Manifest manifest = jar.getManifest();
        String build = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        UpdateSiteHandler.setRelease(args[1], build == null ? args[1] : build, Files.readAllBytes(Paths.get(args[2])));
      }
    }
    return start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args);
    if (args.length > 2) {
      System.out.println("update site offers version " + args[1] + ": " + args[2]);
    }
    System.out.println("backend stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  static byte[] body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
    send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
