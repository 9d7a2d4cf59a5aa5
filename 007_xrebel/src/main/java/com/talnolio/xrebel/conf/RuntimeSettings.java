package com.talnolio.xrebel.conf;

/**
 * This settings are "runtime" in contrast with "static" settings used in {@code RebelConfiguration}
 * Those properties don't have default values, so if no value configured, then it is absent.
 *
 * @see RebelConfiguration
 * @see PropertySourceReader
 */
public final class RuntimeSettings {
  // {@see "xrebel.request.cache.timeout"}
  public final Integer requestCacheTimeout;

  // {@see "xrebel.remote.connection.timeout"}
  public final Integer remoteConnectionTimeout;

  // {@see "xrebel.disable_injection"}
  public final Boolean disableInjection;

  /**
   * Each field stays null when its key is unset. Callers must treat null as "use own default".
   */
  public RuntimeSettings(PropertySourceReader reader) {
    requestCacheTimeout = reader.getInteger("xrebel.request.cache.timeout");
    remoteConnectionTimeout = reader.getInteger("xrebel.remote.connection.timeout");
    disableInjection = reader.getBooleanOrNull("xrebel.disable_injection");
  }
}
