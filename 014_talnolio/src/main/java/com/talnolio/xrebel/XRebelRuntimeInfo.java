/*
 * Answers identity and version questions for the agent running inside an application, using build
 * metadata, and lets a configured version replace the built-in one. Several interface methods are
 * aliases that return the same data as another method. The instance id is a random UUID fixed when
 * the class loads, and the home directory is the folder of the agent jar.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.ProductInfo;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.UUID;

public class XRebelRuntimeInfo implements XRebelRuntime {
  
  /**
   * Volatile so that a version set by applyConfiguration is seen by other threads; null means the
   * built-in version is used.
   */
  protected volatile String overriddenVersion;

  /**
   * Identifies this agent run; the same for every instance in one JVM.
   */
  private static final String INSTANCE_ID = UUID.randomUUID().toString();

  @Override
  public String getProductName() {
    return ProductInfo.getProductName();
  }

  @Override
  public String getProductCodename() {
    return ProductInfo.getProductUnixName();
  }

  @Override
  public String getFullVersionString() {
    return getVersion() + " (" + getBuildInfo() + ")";
  }

  @Override
  public String getVersion() {
    return overriddenVersion == null ? ProductInfo.getVersion() : overriddenVersion;
  }

  @Override
  public String getBuildInfo() {
    return ProductInfo.getBuildTimestamp();
  }

  @Override
  public String getBuildDate() {
    return ProductInfo.getBuildTimestamp();
  }

  /**
   * The version needs exactly three dot-separated parts. A last part containing -nightly passes at
   * once; otherwise every part must be all digits after removing "-pre". For example 1.2.3-pre is
   * a release, while 1.2 and 1.2.3-beta are not.
   */
  @Override
  public boolean isReleaseVersion() {
    String[] parts = StringUtils.split(getVersion(), '.');
    if (parts == null || parts.length !=  3) {
      return false;
    }

    if (parts[parts.length - 1].contains("-nightly")) {
      return true;
    }

    for (String p : parts) {
      if (!StringUtils.isNumeric(StringUtils.replace(p, "-pre", ""))) {
        return false;
      }
    }

    return true;
  }

  /**
   * A null configured version clears any earlier override and restores the built-in version.
   */
  public void applyConfiguration(RebelConfiguration configuration) {
    this.overriddenVersion = configuration.version;
  }

  @Override
  public String getName() {
    return getProductName();
  }

  @Override
  public String getId() {
    return getProductCodename();
  }

  @Override
  public String getBuildTime() {
    return getBuildDate();
  }

  /**
   * The build's commit id from the agent jar's manifest, or null outside a jar.
   */
  @Override
  public String getBuildUUID() {
    return ProductInfo.getBuildId();
  }

  @Override
  public String getCommitId() {
    return ProductInfo.getBuildId();
  }

  @Override
  public boolean isRelease() {
    return isReleaseVersion();
  }

  @Override
  public boolean isProduction() {
    return isReleaseVersion();
  }

  /**
   * This runtime is the agent inside an application, not the IDE plug-in.
   */
  @Override
  public boolean isIde() {
    return false;
  }

  @Override
  public boolean useAlternativeUrls() {
    return false;
  }

  @Override
  public String getInstanceId() {
    return INSTANCE_ID;
  }

  /**
   * The JVM's name, e.g. "12345@host".
   */
  @Override
  public String getInstanceName() {
    return ManagementFactory.getRuntimeMXBean().getName();
  }

  @Override
  public File getHomeDir() {
    // Null when the agent classes are not loaded from a jar file.
    return AgentAccess.getAgentDirectory();
  }
}
