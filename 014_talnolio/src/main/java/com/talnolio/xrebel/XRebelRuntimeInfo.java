package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;

public class XRebelRuntimeInfo implements XRebelRuntime {
  
  /**
   * This is volatile so a version applied from configuration is visible to other threads. Null
   * means the product version is used.
   */
  protected volatile String overriddenVersion;

  @Override
  public String getProductName() {
    return ProductInfo.getProductName();
  }

  @Override
  public String getProductCodename() {
    return ProductInfo.getProductCodename();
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
    return ProductInfo.getBuildInfo();
  }

  @Override
  public String getBuildDate() {
    return ProductInfo.getBuildDate();
  }

  @Override
  public boolean isReleaseVersion() {
    // The version needs exactly three dot-separated parts. For example 1.2.3 and 1.2.3-pre pass,
    // 1.2 fails, and 1.2.3-nightly passes without the numeric check.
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

  public void applyConfiguration(RebelConfiguration configuration) {
    // A null configured version falls back to the product version.
    this.overriddenVersion = configuration.version;
  }
}
