package com.talnolio.xrebel.objectgraph.flat;

import java.util.HashMap;
import java.util.Map;

/**
 * What a snapshot keeps of the one before it: the retained size of each root entry, by name, that
 * the size changes of the new snapshot are measured against.
 */
public final class ResourceList {

  private Map<String, Long> rootSizes;

  public ResourceList(FlatNode previousRoot) {
    rootSizes = new HashMap<String, Long>();
    for (FlatNode.Entry e : previousRoot.getEntries()) {
      // Null, primitive and link slots count as 0 bytes; only the first-reached object carries a
      // size.
      rootSizes.put(e.name, ReprTags.isHeapRef(e.slot) ? previousRoot.graph.getSize(e.slot) : 0L);
    }
  }

  /**
   * The change against the previous snapshot of a root entry's size.
   */
  public long diff(String name, long size) {
    Long previous = rootSizes != null ? rootSizes.get(name) : null;
    // An unknown name, or a released list, gives the whole size as the change; 500 against a
    // previous 300 gives 200.
    return previous != null ? size - previous : size;
  }

  public void release() {
    rootSizes = null;
  }
}
