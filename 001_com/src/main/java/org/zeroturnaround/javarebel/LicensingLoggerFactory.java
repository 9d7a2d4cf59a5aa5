package org.zeroturnaround.javarebel;

public final class LicensingLoggerFactory {

  private LicensingLoggerFactory() {
  }

  public static LicensingLogger getInstance(String name) {
    // A new logger on every call; nothing is cached.
    return new LicensingLogger(name);
  }
}
