package com.talnolio.xrebel.stats;

/**
 * Lifecycle contract with start and stop.
 */
public interface ExceptionsReporting {

  public void start();
  public void stop();

}
