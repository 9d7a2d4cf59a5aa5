package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.util.EnvironmentUtil;

/** The manuals beside this class and the values their steps are filled in with. */
public class PlutoUtils {

  /** Java version, target environment. */
  public static final String[] DEFAULT_SELECTION_LOCAL = {"Java 9 and later", "Standalone application"};
  /** The remote server's operating system. */
  public static final String[] DEFAULT_SELECTION_REMOTE = {"Linux/macOS"};

  /**
   * Also compared case-insensitively against a remote OS name.
   */
  static final String WINDOWS = "Windows";

  public static String readResource(String name) {
    // A name without a leading "/" is looked up in this class's package.
    try (InputStream in = PlutoUtils.class.getResourceAsStream(name)) {
      if (in == null) {
        // A missing manual is an error, not an empty manual.
        throw new IllegalStateException("Missing manual " + name);
      }
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String getOSName() {
    // Any system that is neither Windows nor has "mac" in os.name counts as Linux.
    return EnvironmentUtil.isWindows() ? WINDOWS : System.getProperty("os.name", "").toLowerCase().contains("mac") ? "macOS" : "Linux";
  }

  /** ${agent}: the agent jar on this machine. */
  public static Properties createPropertiesCli(File agent) {
    Properties properties = new Properties();
    // With no agent jar, a placeholder is shown in the steps.
    properties.setProperty("agent", agent != null ? agent.getAbsolutePath() : "<path to jrebel.jar>");
    return properties;
  }

  /** ${agent}: where the agent jar is on a remote server of that OS once the archive is extracted. */
  public static Properties createPropertiesRemote(String os) {
    Properties properties = new Properties();
    // Any OS other than Windows gets the Unix path.
    properties.setProperty("agent", WINDOWS.equalsIgnoreCase(os) ? "C:\\jrebel\\lib\\jrebel.jar" : "/opt/jrebel/lib/jrebel.jar");
    return properties;
  }
}
