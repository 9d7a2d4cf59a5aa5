package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.am;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Static product information, read from the package manifest or the agent jar.
 */
public class ProductInfo {
  
  public static String getProductName() {
    return "XRebel";
  }
  public static String getProductUnixName() {
    return "xrebel";
  }

  /**
   * Computed lazily without locking; every thread stores the same value, so a race does no harm.
   */
  private static String productVersion = null;
  public static String getVersion() {
    // NOTE: Doesn't need to be synchronized, worst case will be is that productVersion
    // is initiated twice or more if multiple threads are calling the same time.
    // Since the value is constant it really doesn't matter.
    if (productVersion == null) {
      productVersion = ProductInfo.class.getPackage().getSpecificationVersion();
      if (productVersion == null) {
        // Placeholder to avoid NPEs everywhere
        productVersion = "Unknown";
      }
    }
    return productVersion;
  }
  
  /**
   * Also lazy and without locking; falls back to "Unknown" when there is no implementation
   * version.
   */
  private static String buildTimestamp = null;
  public static String getBuildTimestamp() {
    if (buildTimestamp == null) {
      buildTimestamp = ProductInfo.class.getPackage().getImplementationVersion();
      if (buildTimestamp == null) {
        buildTimestamp = "Unknown";
      }
    }
    return buildTimestamp;
  }

  /**
   * Stays null after a failure, so the jar is read again on each call until a value is found.
   */
  private static String buildCommitId = null;
  public static String getBuildId() {
    if (buildCommitId == null) {
      JarFile f = null;
      try {
        // The jar is read only when this returns a file; otherwise the id is returned as null.
        File agentJar = am.a();
        if (agentJar != null) {
          f = new JarFile(agentJar);
          Manifest m = f.getManifest();
          Attributes attrs = m.getMainAttributes();
          buildCommitId = attrs.getValue("Implementation-Build");
        }
      } catch (IOException e) {
      } 
      finally {
        try {
          if (f != null) {
            // Closed in the finally block so that a failed read never leaves the jar open.
            f.close();
          }
        } catch (IOException e1) {}
      }
    }

    return buildCommitId;
  }
}
