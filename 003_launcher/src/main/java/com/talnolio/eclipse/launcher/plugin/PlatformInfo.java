/*
 * Reads the product name, platform version and feature versions from the running Eclipse. When
 * data is missing it falls back to placeholders such as nullproduct, unknown or 0.0.0. getVersion
 * prefers the org.eclipse.platform feature version for plain Eclipse products, and otherwise uses
 * the defining bundle's Bundle-Version, then drops the last dotted segment. The first getVersion
 * call also logs a block of version diagnostics, guarded by a static flag.
 */
package com.talnolio.eclipse.launcher.plugin;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import java.util.Dictionary;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

public class PlatformInfo {

  public static final String PLUGIN_ID = "org.zeroturnaround.eclipse.feature";
  private static final Logger log = LoggerFactory.getInstance(PlatformInfo.class);
  /**
   * Set only after a full logging pass succeeds, so a pass that throws is tried again on the next
   * getVersion call.
   */
  private static boolean versionInfoLogged = false;

  public static String getProductName() {
    try {
      String productName = Platform.getProduct().getName();
      // Any exception, such as a null product, maps to nullproduct.
      return (productName == null) ? "nullproduct" : productName;
    } catch (Exception e) {
      return "nullproduct";
    }
  }

  public static String getProductNameArgValue() {
    // For example, "Eclipse Platform" becomes "Eclipse_Platform".
    return getProductName().replace(' ', '_');
  }

  public static String getVersion() {
    try {
      logVersionInfo();
      String version = null;
      String productName = getProductName();
      // Only these two product names use the platform feature version.
      if ("Eclipse".equals(productName) || "Eclipse Platform".equals(productName)) {
        version = getPlatformVersion();
      }

      // A null, empty or dot-less version falls back to the defining bundle's header. The
      // "unknown" from getFeatureVersion has no dot, so it also falls through to the header.
      if (version == null || version.length() == 0 || version.indexOf('.') == -1) {
        Dictionary<String, String> headers = Platform.getProduct().getDefiningBundle().getHeaders();
        version = headers.get("Bundle-Version");
      }

      // For example, 4.5.2.qualifier becomes 4.5.2 and 4.5 becomes 4. A version with no dot, or
      // with its only dot at index 0, stays as it is. A null version throws here, and the catch
      // returns 0.0.0.
      if (version.lastIndexOf('.') > 0) {
        version = version.substring(0, version.lastIndexOf('.'));
      }
      return version;
    } catch (Exception e) {
      return "0.0.0";
    }
  }

  public static String getPlatformVersion() {
    return getFeatureVersion("org.eclipse.platform");
  }

  private static void logVersionInfo() {
    if (versionInfoLogged)
      return;
    try {
      log.info("****** Platform version data ******");
      String value = null;
      value = System.getProperty("eclipse.buildId");
      log.info("eclipse.buildId: " + value);

      Plugin pl = Platform.getPlugin("org.eclipse.platform");
      log.info("plugin " + pl);
      if (pl != null) {
        value = pl.getBundle().getVersion().toString();
        log.info("org.eclipse.platform plugin VersionIdentifier: " + value);
      }

      value = Platform.getProduct().getDefiningBundle().getVersion().toString();
      log.info("DefiningBundle: " + value);

      Bundle bundle = Platform.getBundle("org.eclipse.platform");
      log.info("bundle " + bundle);
      if (bundle != null) {
        value = bundle.getVersion().toString();
        log.info("org.eclipse.platform bundle: " + value);
      }
      log.info("feature version: " + getFeatureVersion("org.eclipse.platform"));

      log.info("product name: " + PlatformInfo.getProductName());

      log.info("****** Platform version data ******");

      versionInfoLogged = true;
    } catch (Exception e) {
      // don't care
    }
  }

  /**
   * Returns the first non-null version of a bundle group with the given id across all providers.
   * It returns unknown when nothing matches or when there are no providers.
   */
  public static String getFeatureVersion(String featureId) {
    IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
    if (providers != null) {
      for (IBundleGroupProvider provider : providers) {
        IBundleGroup[] bundleGroups = provider.getBundleGroups();
        if (bundleGroups != null) {
          for (IBundleGroup group : bundleGroups) {
            if (featureId.equals(group.getIdentifier())) {
              if (group.getVersion() != null)
                return group.getVersion();
            }
          }
        }
      }
      return "unknown";
    } else {
      return "unknown";
    }
  }

  public static boolean hasBundle(String symbolicName) {
    if (Platform.getBundle(symbolicName) != null) {
      return true;
    }
    return false;
  }

  public static String getJRebelPluginVersion() {
    return getFeatureVersion(PLUGIN_ID);
  }

  /**
   * Cuts off RELEASE and the single character before it, so 7.0.1-RELEASE gives 7.0.1. A version
   * without RELEASE, such as unknown, is returned unchanged.
   */
  public static String getTrimmedJRebelPluginVersionForRelease() {
    String version = getJRebelPluginVersion();
    int index;
    if ((index = version.indexOf("RELEASE")) != -1) {
      --index;
      version = version.substring(0, index);
    }
    return version;
  }

  /**
   * Only a platform feature version starting with 4.5. or 4.6. gives true; unknown gives false.
   */
  public static boolean isMars() {
    String eclipseVersion = PlatformInfo.getPlatformVersion();
    if (eclipseVersion == null) {
      return false;
    } else if (eclipseVersion.startsWith("4.5.") || eclipseVersion.startsWith("4.6.")) {
      return true;
    }
    return false;
  }
}
