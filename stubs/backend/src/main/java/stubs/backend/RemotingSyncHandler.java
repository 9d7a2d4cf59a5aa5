/*
 * Stand-in for the remote end of the IDE's remote server sync (the class-reloading agent running on a server, which is
 * not in the repository). Not the real service: it answers the info request and takes the batched uploads the way
 * 006's Transaction sends them, and keeps what it received in memory.
 *   GET  <url>/remoting/info  -> {"version": ..., "metrics": {}}
 *   POST <url>/remoting/sync  -> a zip of entries "<opType>/<resType>/<remote path>"; answers {"deploymentId": ..., "files": n}
 * A request without a module id is refused with ERR_MODULE_NOT_FOUND. The licence state the client sends is only
 * recorded; no licence is checked or made here.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RemotingSyncHandler implements HttpHandler {

  public static final String PATH = "/remoting";
  public static final String VERSION = "stand-in-1.0";

  /** One received upload request. */
  public static class Batch {
    public final String moduleId;
    public final String licensed;
    public final int size;
    public final List<String> entries;

    Batch(String moduleId, String licensed, int size, List<String> entries) {
      this.moduleId = moduleId;
      this.licensed = licensed;
      this.size = size;
      this.entries = entries;
    }
  }

  /** Everything received since the JVM started (the stand-in keeps it for tests to read). */
  public static final List<Batch> BATCHES = new CopyOnWriteArrayList<>();
  /** Files the server holds, by module id and "resType/remote path". */
  public static final Map<String, Map<String, byte[]>> FILES = new ConcurrentHashMap<>();

  private static final Map<String, String> deploymentIds = new ConcurrentHashMap<>();
  private static final AtomicInteger nextDeployment = new AtomicInteger();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.endsWith("/info") && "GET".equals(exchange.getRequestMethod())) {
      Backend.send(exchange, 200, "application/json", "{\"version\":\"" + VERSION + "\",\"metrics\":{}}");
      return;
    }
    if (path.endsWith("/sync") && "POST".equals(exchange.getRequestMethod())) {
      byte[] body = Backend.body(exchange);
      String moduleId = exchange.getRequestHeaders().getFirst("Remoting-Module-Id");
      if (moduleId == null || moduleId.isEmpty()) {
        Backend.send(exchange, 404, "application/json", "{\"error\":\"ERR_MODULE_NOT_FOUND\"}");
        return;
      }
      List<String> names = new ArrayList<>();
      Map<String, byte[]> files = FILES.computeIfAbsent(moduleId, id -> new ConcurrentHashMap<>());
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          String name = entry.getName();
          names.add(name);
          int slash = name.indexOf('/');
          String op = name.substring(0, slash);
          String file = name.substring(slash + 1);
          if ("fileDeleted".equals(op)) {
            files.remove(file);
          } else {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = zip.read(buf)) > 0; ) data.write(buf, 0, n);
            files.put(file, data.toByteArray());
          }
        }
      } catch (IOException | RuntimeException e) {
        Backend.send(exchange, 400, "application/json", "{\"error\":\"ERR_BAD_BATCH\"}");
        return;
      }
      BATCHES.add(new Batch(moduleId, exchange.getRequestHeaders().getFirst("Remoting-Licensed"), body.length,
          Collections.unmodifiableList(names)));
      String deploymentId = deploymentIds.computeIfAbsent(moduleId, id -> "deployment-" + nextDeployment.incrementAndGet());
      Backend.send(exchange, 200, "application/json",
          "{\"deploymentId\":\"" + deploymentId + "\",\"files\":" + names.size() + "}");
      return;
    }
    Backend.send(exchange, 404, "application/json", "{\"error\":\"ERR_UNSUPPORTED_PROTOCOL\"}");
  }
}
