package com.talnolio.xrebel.stats;

/**
 * Counts exceptions for the usage statistics: failed IO queries and other recorded exceptions.
 */
public interface ExceptionsReporting {

  public void recordIoException();
  public void recordException();

}
