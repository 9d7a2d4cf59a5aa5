package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.util.BannerBuilderWithVersion;

/**
 * The banner with the product name, version and build date only.
 */
public class VersionBanner extends BannerBuilderWithVersion {

  public VersionBanner(XRebelRuntime runtime) {
    super(runtime);
  }

  /**
   * Left empty, so nothing follows the name, version and build date.
   */
  @Override
  protected void addRestOfBody() {
  }
}
