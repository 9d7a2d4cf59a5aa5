package com.talnolio.xrebel.objectgraph.flat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One object of a flat graph as it is shown: its named edges, where a hash map shows its entries
 * (named by key) instead of its table, and the map's table and entry objects are not shown.
 */
public final class FlatNode {

  private static final Set<String> MAPS = new HashSet<String>(Arrays.asList("java.util.HashMap",
    "java.util.LinkedHashMap", "java.util.Hashtable", "java.util.concurrent.ConcurrentHashMap"));
  private static final Set<String> MAP_ENTRIES = new HashSet<String>(Arrays.asList("java.util.HashMap$Node",
    "java.util.HashMap$TreeNode", "java.util.LinkedHashMap$Entry", "java.util.Hashtable$Entry",
    "java.util.concurrent.ConcurrentHashMap$Node"));

  public final FlatGraph graph;
  public final int index;

  public FlatNode(FlatGraph graph, int index) {
    this.graph = graph;
    this.index = index;
  }

  public static final class Entry {
    public final String name;
    public final int slot;

    Entry(String name, int slot) {
      this.name = name;
      this.slot = slot;
    }
  }

  public List<Entry> getEntries() {
    List<Entry> entries = new ArrayList<Entry>();
    // Only the listed map classes are expanded; for any other class, or a map with no table edge,
    // table is NULL.
    int table = MAPS.contains(graph.getClassName(index)) ? edgeNamed(index, "table") : ReprTags.NULL;
    // NULL and primitive slots show the plain edges; heap references and links lead to the table.
    if (table < 0) {
      for (int i = 0, n = graph.getEdgeCount(index); i < n; i++) {
        entries.add(new Entry(graph.getEdgeName(index, i), graph.getEdge(index, i)));
      }
      return entries;
    }
    int tableIndex = ReprTags.objectIndex(table);
    for (int i = 0, n = graph.getEdgeCount(tableIndex); i < n; i++) {
      // each bucket is a chain of entries linked by "next"
      for (int e = graph.getEdge(tableIndex, i); e >= 0; e = edgeNamed(ReprTags.objectIndex(e), "next")) {
        int entry = ReprTags.objectIndex(e);
        // HashMap and Hashtable entries name the field "value", while ConcurrentHashMap nodes name
        // it "val".
        int value = edgeNamed(entry, "value");
        entries.add(new Entry(keyName(edgeNamed(entry, "key")), value != ReprTags.NULL ? value : edgeNamed(entry, "val")));
      }
    }
    return entries;
  }

  private String keyName(int key) {
    if (ReprTags.isPrimitive(key)) {
      return String.valueOf(graph.getPrimitive(key));
    } else if (key == ReprTags.NULL) {
      return "null";
    }
    Object text = graph.getValue(ReprTags.objectIndex(key));
    // String keys are shown quoted; other objects are shown by their class name.
    return text != null ? "\"" + text + "\"" : graph.getClassName(ReprTags.objectIndex(key));
  }

  private int edgeNamed(int object, String name) {
    for (int i = 0, n = graph.getEdgeCount(object); i < n; i++) {
      if (name.equals(graph.getEdgeName(object, i))) {
        return graph.getEdge(object, i);
      }
    }
    return ReprTags.NULL;
  }

  /**
   * The shown object that holds this one: its parent, or the map whose table holds it.
   */
  public int getShownParent() {
    int parent = graph.getParentIndex(index);
    // Stops at index 0, the root, even when the root would count as a map part.
    while (parent > 0 && isMapPart(parent)) {
      parent = graph.getParentIndex(parent);
    }
    return parent;
  }

  /**
   * A map's table or one of its entries.
   */
  public boolean isHidden() {
    return isMapPart(index);
  }

  private boolean isMapPart(int object) {
    String className = graph.getClassName(object);
    int parent = graph.getParentIndex(object);
    // An array counts as a map part only when it was first reached from a map, that is, as its
    // table.
    return MAP_ENTRIES.contains(className) || (className.startsWith("[") && parent > -1 && MAPS.contains(graph.getClassName(parent)));
  }
}
