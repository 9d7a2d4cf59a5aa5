/*
 * Buffers framework names until drainTo moves them into another set.
 */
package com.talnolio.xrebel;

import java.util.Iterator;
import java.util.Set;

class PendingFrameworks {
  private final Set<String> pending = SetFactory.newSet();

  void add(String framework) {
    pending.add(framework);
  }

  /**
   * Empties the buffer and returns true only if the target gained a name; draining pending {a,b}
   * into {a} gives {a,b} and true.
   */
  boolean drainTo(Set<String> target) {
    boolean isModified = false;
    for (Iterator<String> it = pending.iterator(); it.hasNext();) {
      isModified |= target.add(it.next());
      it.remove();
    }
    return isModified;
  }
}
