/*
 * Stand-in for the update site: the hosted configuration that names the newest agent version and
 * the download of that version, and the plug-in repository's list that names the newest IDE
 * plug-in version. It serves the version and the jar given to it with setRelease
 * (no version until then): GET PATH/config.json gives the hosted configuration map (with the trial
 * registration URL pointing at the licence stand-in), GET
 * PATH/download/<version>.zip a zip that holds the jar under the entry the agent extracts, GET
 * PATH/plugins/list/ the plug-in list with that version (the IDE plug-in's rebel.ide.plugins_url is PATH's URL).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateSiteHandler implements HttpHandler {

  public static final String PATH = "/update";

  /** Entry of the downloaded zip that the agent installs. */
  public static final String JAR_ENTRY = "xrebel/xrebel.jar";

  private static volatile String specificationVersion;
  private static volatile String implementationVersion;
  private static volatile byte[] jar;

  /** Makes the update site offer the given version and jar. */
  public static void setRelease(String specVersion, String implVersion, byte[] jarBytes) {
    specificationVersion = specVersion;
    implementationVersion = implVersion;
    jar = jarBytes;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals(PATH + "/config.json")) {
      StringBuilder json = new StringBuilder("{");
      if (specificationVersion != null) {
        json.append("\"Latest-Specification-Version\":\"").append(specificationVersion).append("\",")
            .append("\"Latest-Implementation-Version\":\"").append(implementationVersion).append("\",");
      }
      String base = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
      json.append("\"Online-Activation-URL\":\"").append(base).append(LicenseServerHandler.PATH).append("/trial\",");
      json.append("\"Latest-Version-Download-URL\":\"").append(base).append(PATH).append("/download/\"}");
      Backend.send(exchange, 200, "application/json", json.toString());
    } else if (path.equals(PATH + "/plugins/list/")) {
      String version = specificationVersion == null ? "" : "<idea-plugin><version>" + specificationVersion + "</version></idea-plugin>";
      Backend.send(exchange, 200, "text/xml", "<plugin-repository><category>" + version + "</category></plugin-repository>");
    } else if (path.startsWith(PATH + "/download/") && path.endsWith(".zip") && jar != null) {
      Backend.send(exchange, 200, "application/zip", zip(jar));
    } else {
      Backend.send(exchange, 404, "text/plain", "no such file");
    }
  }

  private static byte[] zip(byte[] jarBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(JAR_ENTRY));
      zip.write(jarBytes);
      zip.closeEntry();
    }
    return out.toByteArray();
  }
}
