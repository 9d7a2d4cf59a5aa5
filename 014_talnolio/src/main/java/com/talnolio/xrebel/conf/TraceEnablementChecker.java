package com.talnolio.xrebel.conf;

/**
 * Tells whether new traces should be collected, based on the user's settings.
 */
public interface TraceEnablementChecker {

  /**
   * A false result means new traces are not to be collected.
   */
  boolean isTraceEnabled();
}
