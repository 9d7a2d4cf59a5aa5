/*
 * Reports the product name, versions and build id taken from ProductInfo. The specification
 * version can be replaced by the devVersion taken from the configuration.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.ProductInfo;
import com.talnolio.xrebel.sdk.XRebelRuntime;

public class ProductRuntime implements XRebelRuntime {

  /**
   * When this is null, ProductInfo's version is used; it is volatile so a value set by
   * applyConfiguration is seen by threads that read the version.
   */
  protected volatile String overrideVersion;

  @Override
  public String name() {
    return ProductInfo.getProductName();
  }

  @Override
  public String unixname() {
    return ProductInfo.getProductUnixName();
  }

  @Override
  public String getVersion() {
    // The result is the specification version followed by the build timestamp in parentheses.
    return getSpecificationVersion() + " (" + getImplementationVersion() + ")";
  }

  @Override
  public String getSpecificationVersion() {
    if (overrideVersion == null) {
      return ProductInfo.getVersion();
    } else {
      return overrideVersion;
    }
  }

  @Override
  public String getImplementationVersion() {
    return ProductInfo.getBuildTimestamp();
  }

  @Override
  public String getBuildId() {
    return ProductInfo.getBuildId();
  }

  @Override
  public boolean isRelease() {
    // For example, "3.0.1-pre" splits into 3, 0 and 1-pre; removing "-pre" leaves digits, so it
    // counts as a release. "3.0" has two parts and "3.0.x" has a non-digit part, so both give
    // false.
    String[] parts = StringUtils.split(getSpecificationVersion(), '.');
    if (parts == null || parts.length != 3) return false;
    for (String part : parts) {
      part = StringUtils.replace(part, "-pre", "");
      if (!StringUtils.isDigits(part)) {
        return false;
      }
    }
    return true;
  }

  public void applyConfiguration(RebelConfiguration configuration) {
    // A null devVersion brings back the version from ProductInfo.
    overrideVersion = configuration.devVersion;
  }
}
