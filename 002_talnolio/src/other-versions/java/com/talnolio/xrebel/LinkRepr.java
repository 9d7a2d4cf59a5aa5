/*
 * A label that refers to another object in a FlatGraph by its index and resolves it on demand; the
 * link itself is never expandable.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

public final class LinkRepr implements FlatRepr {
  private final FlatGraph store;
  public final int targetIndex;

  public LinkRepr(FlatGraph store, int target) {
    this.store = store;
    this.targetIndex = target;
  }
  
  /**
   * Looks the target up in the graph on every call, so the result is whatever the graph holds at
   * that index.
   */
  public FlatObjectRepr resolve() {
    return store.get(targetIndex);
  }

  @Override
  public String toString() {
    // Example: a target index of 5 prints as "Link [target=5]".
    return "Link [target=" + targetIndex + "]";
  }

  @Override
  public boolean isExpandable() {
    return false;
  }
}
