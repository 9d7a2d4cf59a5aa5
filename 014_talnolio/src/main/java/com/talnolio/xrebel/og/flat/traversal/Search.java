package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatNode;
import com.talnolio.xrebel.objectgraph.flat.ReprTags;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the shown entries whose name or text contains a string, ignoring case.
 */
public class Search {

  private final FlatGraph graph;

  public Search(FlatGraph graph) {
    this.graph = graph;
  }

  /**
   * Each hit is the object index in the high half and the entry's position in the low half.
   */
  public List<Long> find(String query) {
    // The query is trimmed and lowercased once, so every comparison ignores case. A query that is
    // blank after trimming matches every shown entry, since contains("") is always true.
    String needle = query.trim().toLowerCase();
    List<Long> hits = new ArrayList<Long>();
    for (int i = 0, n = graph.getObjectCount(); i < n; i++) {
      FlatNode node = new FlatNode(graph, i);
      if (node.isHidden()) continue;
      List<FlatNode.Entry> entries = node.getEntries();
      for (int k = 0; k < entries.size(); k++) {
        FlatNode.Entry e = entries.get(k);
        // Only primitives and heap references have text to match; every other slot is matched by
        // its name alone.
        Object text = ReprTags.isPrimitive(e.slot) ? graph.getPrimitive(e.slot)
          : ReprTags.isHeapRef(e.slot) ? graph.getValue(e.slot) : null;
        if (e.name.toLowerCase().contains(needle) || (text != null && String.valueOf(text).toLowerCase().contains(needle))) {
          // Packs object index and entry position into one long. For example, object 3, entry 5
          // gives 0x0000000300000005. k is never negative, so the widening OR leaves the high half
          // intact.
          hits.add(((long) i << 32) | k);
        }
      }
    }
    return hits;
  }
}
