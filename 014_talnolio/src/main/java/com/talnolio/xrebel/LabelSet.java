package com.talnolio.xrebel;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the frameworks and libraries seen in use; safe to add to from any thread.
 */
public class LabelSet {

  /**
   * Duplicates are ignored. A null label throws NullPointerException.
   */
  private final Set<String> labels = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public void addLabel(String label) {
    labels.add(label);
  }

  public Set<String> getLabels() {
    // The live set, not a copy. Iterating it never throws ConcurrentModificationException.
    return labels;
  }
}
