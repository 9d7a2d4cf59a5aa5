/*
 * Buffers names and later moves them into another set.
 */
package com.talnolio.xrebel;

import java.util.Iterator;
import java.util.Set;

class PendingNameSet {
  private final Set<String> pending = SetFactory.newSet();

  void addPending(String name) {
    pending.add(name);
  }

  boolean drainTo(Set<String> target) {
    boolean changed = false;

    for (Iterator<String> iter = pending.iterator(); iter.hasNext();) {
      // `|=` keeps the result true once any name was new to target. Removing through the iterator
      // empties the pending set as it goes, so a name is delivered once per addPending.
      changed |= target.add(iter.next());
      iter.remove();
    }

    return changed;
  }
}
