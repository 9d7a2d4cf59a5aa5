package com.talnolio.xrebel.session;

import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatNode;
import com.talnolio.xrebel.objectgraph.flat.ReprTags;
import com.talnolio.xrebel.sdk.session.TreeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Turns a snapshot's graph into TreeElement rows: the entries of one object, ten per page when
 * there are more than ten, or the objects on the way to search hits.
 */
public final class SnapshotTreeBuilder {

  private static final int PAGE = 10;

  private final Snapshot snapshot;
  private final FlatGraph graph;

  public SnapshotTreeBuilder(Snapshot snapshot) {
    this.snapshot = snapshot;
    this.graph = snapshot.graph;
  }

  /**
   * The entries of an object; with pageNum -1 an object with more than ten entries gives one row
   * per page ("id/pN"), which build(id, N) opens.
   */
  public List<TreeElement> build(int objectId, int pageNum) {
    List<FlatNode.Entry> entries = new FlatNode(graph, objectId).getEntries();
    List<TreeElement> elements = new ArrayList<TreeElement>();
    int depth = depthOf(objectId);
    String id = String.valueOf(objectId);
    if (pageNum > -1) {
      int from = pageNum * PAGE;
      addEntries(elements, objectId, id + "/p" + pageNum, depth + 1, entries, from, Math.min(entries.size(), from + PAGE), null);
    } else if (entries.size() > PAGE) {
      for (int from = 0, page = 0; from < entries.size(); from += PAGE, page++) {
        int to = Math.min(entries.size(), from + PAGE);
        TreeElement e = new TreeElement();
        e.id = id + "/p" + page;
        e.parentId = id;
        e.depth = depth + 1;
        e.name = e.nameTooltip = "[" + from + ".." + (to - 1) + "]";
        e.value = (to - from) + " entries";
        for (int i = from; i < to; i++) {
          e.size += sizeOf(entries.get(i).slot);
        }
        e.elementType = "branch";
        e.isDirect = false;
        elements.add(e);
      }
    } else {
      addEntries(elements, objectId, id, depth + 1, entries, 0, entries.size(), null);
    }
    assignOrder(elements);
    return elements;
  }

  /**
   * A page of the session's attributes.
   */
  public List<TreeElement> buildPage(int pageNum) {
    return build(0, pageNum);
  }

  /**
   * The objects holding search hits and every shown object above them, root first.
   */
  public List<Integer> findPaths(List<Long> results) {
    TreeSet<Integer> paths = new TreeSet<Integer>();
    for (long hit : results) {
      for (int node = (int) (hit >>> 32); node > -1 && paths.add(node); ) {
        node = node == 0 ? -1 : new FlatNode(graph, node).getShownParent();
      }
    }
    return new ArrayList<Integer>(paths);
  }

  /**
   * The entries of every object on the paths, with the hits highlighted.
   */
  public List<TreeElement> buildSearchResult(List<Integer> paths, List<Long> results, List<Long> focus) {
    List<TreeElement> elements = new ArrayList<TreeElement>();
    for (int node : paths) {
      List<FlatNode.Entry> entries = new FlatNode(graph, node).getEntries();
      addEntries(elements, node, String.valueOf(node), depthOf(node) + 1, entries, 0, entries.size(), results);
    }
    assignOrder(elements);
    return elements;
  }

  private void addEntries(List<TreeElement> elements, int node, String parentId, int depth, List<FlatNode.Entry> entries,
                          int from, int to, List<Long> hits) {
    for (int i = from; i < to; i++) {
      TreeElement e = createElement(node, parentId, depth, entries.get(i), i);
      e.highlight = hits != null && hits.contains(((long) node << 32) | i);
      elements.add(e);
    }
  }

  private TreeElement createElement(int node, String parentId, int depth, FlatNode.Entry entry, int position) {
    TreeElement e = new TreeElement();
    int slot = entry.slot;
    e.parentId = parentId;
    e.depth = depth;
    e.name = clip(entry.name);
    e.nameTooltip = entry.name;
    e.size = sizeOf(slot);
    if (node == 0) {
      e.diff = snapshot.getRootDiff(entry.name, e.size);
    }
    if (ReprTags.isPrimitive(slot) || slot == -1) {
      e.id = parentId + "." + position;
      e.value = slot == -1 ? "null" : String.valueOf(graph.getPrimitive(slot));
      e.elementType = "leaf";
      return e;
    }
    int object = ReprTags.objectIndex(slot);
    e.id = String.valueOf(object);
    if (ReprTags.isLink(slot)) {
      // shown where it was first reached
      e.onMainPath = false;
      e.mainPath = e.id;
    }
    String className = graph.getClassName(object);
    Object text = graph.getValue(object);
    int count = new FlatNode(graph, object).getEntries().size();
    if (text instanceof String) {
      e.value = clip("\"" + text + "\"");
      e.tooltip = "\"" + text + "\"";
      e.elementType = "string";
    } else {
      // "[Lcom.example.Item;" is shown as Item[]
      String type = className.startsWith("[L") ? className.substring(2, className.length() - 1) + "[]" : className;
      e.value = (text != null ? text + " " : "") + type.substring(type.lastIndexOf('.') + 1);
      e.tooltip = className;
      e.elementType = className.startsWith("[") ? "list" : count > 0 ? "branch" : "leaf";
      e.isDirect = count == 0;
    }
    return e;
  }

  private long sizeOf(int slot) {
    return ReprTags.isHeapRef(slot) ? graph.getSize(slot) : 0;
  }

  private int depthOf(int node) {
    int depth = 0;
    for (int n = node; n > 0; n = new FlatNode(graph, n).getShownParent()) {
      depth++;
    }
    return depth;
  }

  /**
   * Quoted text over 70 characters keeps its first 60.
   */
  private static String clip(String value) {
    if (value.startsWith("\"") && value.length() > 70) {
      return value.substring(0, 61) + "...\" [clipped]";
    }
    return value;
  }

  private static void assignOrder(List<TreeElement> elements) {
    int order = 0;
    for (TreeElement e : elements) {
      e.order = order++;
    }
  }
}
