/*
 * Static product facts. The name strings are fixed, the version and build timestamp are read
 * lazily from this package's manifest data and cached, and the build id is read from the agent
 * jar's manifest.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.AgentCore;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ProductInfo {

  private static String productVersion;
  private static String buildTimestamp;
  private static String buildCommitId;

  public static String getProductName() {
    return "XRebel";
  }

  public static String getProductUnixName() {
    return "xrebel";
  }

  public static String getVersion() {
    // A missing Specification-Version caches Unknown, so the lookup happens only once.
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
    if (buildCommitId == null) {
      JarFile jarFile = null;
      try {
        File jar = AgentCore.getJarFile();
        if (jar != null) {
          jarFile = new JarFile(jar);
          Manifest manifest = jarFile.getManifest();
          // A missing jar, an IOException or a missing Implementation-Build attribute leaves the
          // id null, so the next call tries again.
          buildCommitId = manifest.getMainAttributes().getValue("Implementation-Build");
        }
      } catch (IOException e) {
        // build id stays unset
      } finally {
        // Closing in finally releases the jar whether or not the read succeeded.
        try {
          if (jarFile != null) {
            jarFile.close();
          }
        } catch (IOException ignored) {
        }
      }
    }
    return buildCommitId;
  }

}
