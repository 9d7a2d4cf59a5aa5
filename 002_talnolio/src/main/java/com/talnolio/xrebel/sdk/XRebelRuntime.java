package com.talnolio.xrebel.sdk;

public interface XRebelRuntime {

  /**
   * The full name of the product, as displayed to the user.
   */
  String name();

  /**
   * The name of the product as lowercase unix name
   */
  String unixname();

  /**
   * The version of the XRebelRuntime as shipped to the end user.
   */
  String getVersion();

  /** 
   * The specification version 
   */
  String getSpecificationVersion();

  /** 
   * The implementation version 
   */
  String getImplementationVersion();

  /**
   * The build identifier 
   */
  String getBuildId();

  /**
   * Returns {@code true} if this is a release version of the runtime, {@code false} otherwise.
   */
  boolean isRelease();

  /**
   * The system time in milliseconds when this interface was initialized  
   */
  public static long jvmStarted = System.currentTimeMillis();
}
