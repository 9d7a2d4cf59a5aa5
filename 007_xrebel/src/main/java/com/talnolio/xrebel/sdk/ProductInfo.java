/*
 * Reports the product name, version and build data, caching each looked-up value in a static field
 * after the first call. Version and build timestamp come from this class's package specification
 * and implementation versions, falling back to "Unknown". The build id is read from the
 * Implementation-Build attribute of the agent jar's manifest.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.AgentAccess;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ProductInfo {
  private static String productVersion;

  /**
   * Filled from the package's implementation version, not from a separate timestamp attribute.
   */
  private static String buildTimestamp;

  private static String buildCommitId;

  public static String getProductName() {
    return "XRebel";
  }

  public static String getProductUnixName() {
    return "xrebel";
  }

  public static String getVersion() {
    if (productVersion == null) {
      productVersion = ProductInfo.class.getPackage().getSpecificationVersion();
      if (productVersion == null) {
        productVersion = "Unknown";
      }
    }
    return productVersion;
  }

  public static String getBuildTimestamp() {
    if (buildTimestamp == null) {
      buildTimestamp = ProductInfo.class.getPackage().getImplementationVersion();
      if (buildTimestamp == null) {
        buildTimestamp = "Unknown";
      }
    }

    return buildTimestamp;
  }

  public static String getBuildId() {
    // There is no "Unknown" fallback here. If the agent file is null, the jar can't be read or the
    // attribute is absent, null is returned and the lookup is repeated on the next call.
    if (buildCommitId == null) {
      JarFile file = null;
      try {
        File jarFile = AgentAccess.getAgentFile();
        if (jarFile != null) {
          file = new JarFile(jarFile);
          Manifest manifest = file.getManifest();
          buildCommitId = manifest.getMainAttributes().getValue("Implementation-Build");
        }
      } catch (IOException e) {
      } finally {
        // The jar is closed in finally whether or not reading succeeded, and a failure to close is
        // ignored.
        if (file != null) {
          try {
            file.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return buildCommitId;
  }
}
