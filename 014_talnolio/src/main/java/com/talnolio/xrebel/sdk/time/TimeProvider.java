package com.talnolio.xrebel.sdk.time;

/**
 * Interface for Time providers
 */
public interface TimeProvider {
  /**
   * Start the time provider.
   */
  void start();

  /**
   * Stop the time provider
   */
  void stop();

  /**
   * Returns the current time of this provider.
   *
   * @return Time in long format
   */
  long getTime();
}
