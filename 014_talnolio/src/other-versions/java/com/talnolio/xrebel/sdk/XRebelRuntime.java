package com.talnolio.xrebel.sdk;

/**
 * Identity and build information for the running product.
 */
public interface XRebelRuntime {

  /**
   * Set once, when this interface is initialized, which can be later than the actual start of the
   * JVM.
   */
  public static final long jvmStarted = System.currentTimeMillis();

  /** More user-friendly name that can be used to popup dialogs and such */
  public String name();

  /** Name that can be used as internal temporary folder name */
  public String unixname();

  /** The product name plus version information and associated info. */
  public String getVersionDescription();

  /** The product version string. For example "6.0.0" */
  public String getVersion();

  /** The product build timestamp */
  public String getBuildTimestamp();

  /** The product build id */
  public String getBuildId();

  /** @return <code>false</code> if SNAPSHOT version */
  public boolean isRelease();
}
