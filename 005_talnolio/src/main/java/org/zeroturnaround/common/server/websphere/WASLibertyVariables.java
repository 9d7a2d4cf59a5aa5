package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.zeroturnaround.common.Maybe;

/**
 * Variables of a WebSphere Liberty server: usr/servers/&lt;server&gt;/server.env, then etc/server.env of
 * the installation.
 */
public class WASLibertyVariables {

  private final File[] envFiles;

  private WASLibertyVariables(File... envFiles) {
    this.envFiles = envFiles;
  }

  public static WASLibertyVariables fromServerConfig(File libertyHome, String serverName) {
    return new WASLibertyVariables(
        new File(libertyHome, "usr/servers/" + serverName + "/server.env"),
        new File(libertyHome, "etc/server.env"));
  }

  public Maybe<String> getJavaHome() {
    // Files are tried in order, with the server's file first. The first non-blank JAVA_HOME wins,
    // and files that fail to load are skipped.
    for (File file : envFiles) {
      if (!file.isFile()) {
        continue;
      }
      Properties env = new Properties();
      try {
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // Properties treats backslashes as escapes, so they are doubled first. Otherwise
        // JAVA_HOME=C:\java would load as "C:java".
        env.load(new StringReader(text.replace("\\", "\\\\")));
      } catch (Exception e) {
        continue;
      }
      String value = env.getProperty("JAVA_HOME");
      if (value != null && !value.trim().isEmpty()) {
        return Maybe.some(value.trim());
      }
    }
    return Maybe.none();
  }
}
