package com.talnolio.xrebel.reqint.catalina;

/**
 * Per-thread flags shared by the instrumented Catalina valves: whether the host valve has already
 * fired the request integration (so the context valve only delegates) and whether the raw request
 * was already offered to the integration for the current request. Null clears a flag.
 */
public class RequestIntegrationHelper {

  private static final ThreadLocal<Boolean> integrationFired = new ThreadLocal<Boolean>();
  private static final ThreadLocal<Boolean> rawFired = new ThreadLocal<Boolean>();

  public static boolean isIntegrationFired() {
    // An unset or removed flag reads as false.
    return Boolean.TRUE.equals(integrationFired.get());
  }

  public static void setIntegrationFired(Boolean fired) {
    set(integrationFired, fired);
  }

  public static boolean isRawFired() {
    return Boolean.TRUE.equals(rawFired.get());
  }

  public static void setRawFired(Boolean fired) {
    set(rawFired, fired);
  }

  private static void set(ThreadLocal<Boolean> flag, Boolean value) {
    if (value == null) {
      // Removing instead of storing false drops the entry, so a pooled thread keeps no value once
      // cleared.
      flag.remove();
    } else {
      flag.set(value);
    }
  }
}
