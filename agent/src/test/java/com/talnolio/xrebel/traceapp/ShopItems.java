package com.talnolio.xrebel.traceapp;

import java.util.AbstractList;

/**
 * A collection class of the application for TraceInstrumentationTest.
 */
public class ShopItems extends AbstractList<String> {
  @Override
  public String get(int index) {
    return "item" + index;
  }

  @Override
  public int size() {
    return 1;
  }
}
