package com.talnolio.xrebel.sdk.protocol;

/**
 * Where a log statement was made: the package, class and method of the logging code.
 */
public class LogContextInfo {

  /**
   * No field is checked for null; each holds exactly what was passed.
   */
  public final String packageName;
  public final String className;
  public final String methodName;

  public LogContextInfo(String packageName, String className, String methodName) {
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
  }
}
