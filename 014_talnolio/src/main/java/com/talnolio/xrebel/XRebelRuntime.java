package com.talnolio.xrebel;

import java.io.File;

/**
 * What the running agent knows about itself: product, version and build, and this instance.
 */
public interface XRebelRuntime {

  String getProductName();

  String getName();

  String getProductCodename();

  String getId();

  String getVersion();

  String getFullVersionString();

  String getBuildInfo();

  String getBuildDate();

  String getBuildTime();

  String getBuildUUID();

  String getCommitId();

  boolean isRelease();

  boolean isReleaseVersion();

  boolean isProduction();

  boolean isIde();

  boolean useAlternativeUrls();

  /**
   * These two describe this running instance. The other members describe the product and its
   * build.
   */
  String getInstanceId();

  String getInstanceName();

  File getHomeDir();
}
