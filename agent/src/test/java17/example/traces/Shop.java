package com.talnolio.xrebel.traceapp;

/**
 * Application code for TraceInstrumentationTest: loaded through the trace transformer there.
 */
public class Shop {
  private final int id = 7;

  public int checkout() throws InterruptedException {
    Thread.sleep(10);
    return loadCart() + hashCode();
  }

  int loadCart() throws InterruptedException {
    Thread.sleep(20);
    return 1;
  }

  @Override
  public int hashCode() {
    return id;
  }
}
