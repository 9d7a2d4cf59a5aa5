/*
 * A fixed, non-expandable label whose text toString returns unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

public class StringRepr implements FlatRepr {
  private final String text;

  public StringRepr(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }
}
