/*
 * Turns a snapshot's flat heap into flat lists of TreeElement rows, each naming its parent and
 * depth so a view can nest them. buildChildren lists one node's direct children, while buildPathTo
 * finds one object, collects its ancestors and has buildTree emit their entries, opening paged
 * branches and entries on the path. When the snapshot has a diff linker, nodes are passed to it
 * before their entries are read; otherwise diff data stays null. createElement, describeElement,
 * classify and fillValue together fill each row's value, tooltips, type and flags.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.EntryRef;
import com.talnolio.xrebel.FlatEntry;
import com.talnolio.xrebel.LinkRepr;
import com.talnolio.xrebel.PageNode;
import com.talnolio.xrebel.objgraph.flat.FlatChildren;
import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.objgraph.flat.FlatLookup;
import com.talnolio.xrebel.objgraph.flat.FlatNode;
import com.talnolio.xrebel.objgraph.flat.FlatValueStore;
import com.talnolio.xrebel.objgraph.flat.HandleBits;
import com.talnolio.xrebel.objgraph.flat.ReferenceLinker;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprFormatter;
import com.talnolio.xrebel.og.flat.newrepr.ReprReference;
import com.talnolio.xrebel.flat.traversal.Search;
import com.talnolio.xrebel.flat.traversal.SearchHit;
import com.talnolio.xrebel.flat.traversal.TraversalEntry;
import com.talnolio.xrebel.sdk.session.TreeElement;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds {@link com.talnolio.xrebel.sdk.session.TreeElement} view model
 * from heap snapshots.
 */
public final class SnapshotTreeBuilder {

  private final FlatGraph flatHeap;

  private final FlatValueStore diffStats;
  private final ReferenceLinker diff;
  private final ReprFormatter formatter;

  public SnapshotTreeBuilder(Snapshot snapshot) {
    this.flatHeap = snapshot.flatHeap;
    // getDiff returns null when the snapshot has no memory-backed store, so every diff step here
    // checks for null.
    this.diff = snapshot.getDiff();
    this.diffStats = this.diff != null ? this.diff.state : null;
    this.formatter = new ReprFormatter(this.flatHeap);
  }

  /**
   * Build list of direct children of the given entry
   *
   * @param nodeId - root
   * @return list of nodes, diff values will be provided
   */
  public List<TreeElement> buildChildren(int nodeId, int size) {
    // create compatible diff view
    final FlatNode node = new FlatNode(this.flatHeap, nodeId);
    // The node and, in the loop below, each child FlatNode are passed to the diff linker before
    // getEntries reads them with diffStats.
    if (this.diff != null) {
      node.accept(this.diff);
    }
    // A size of -1 or less lists the node itself; otherwise rows list a range view from
    // createRange and name that view as their parent.
    final FlatEntry diffNode = size > -1 ? node.createRange(size, this.diffStats) : node;

    final List<EntryRef> entries = diffNode.getEntries(this.diffStats);
    final List<TreeElement> elements = new ArrayList<TreeElement>();

    // map list elements
    for (EntryRef entry : entries) {
      if (this.diff != null) {
        if (entry.parent instanceof FlatNode) {
          ((FlatNode) entry.parent).accept(this.diff);
        }
      }
      elements.add(createElement(diffNode, entry));
    }
    assignOrder(elements);
    return elements;
  }

  /**
   * Find path to the object id.
   */
  public List<TreeElement> buildPathTo(int id) {
    final Search search = new Search(this.flatHeap);
    final SearchHit hit = search.find(id);
    // Null means the search found nothing; otherwise the single hit is both the highlighted match
    // and the path to expand.
    if (hit != null) {
      final List<SearchHit> hits = Collections.singletonList(hit);
      final TreeMap<Integer, TraversalEntry> ancestors = collectAncestors(hits);
      return buildTree(ancestors, hits, hits);
    } else {
      return null;
    }
  }

  /**
   * Rows whose entry index is in matches are highlighted; a null set highlights nothing.
   */
  private void addElements(List<TreeElement> elements, FlatEntry diffRef, List<EntryRef> entries, Set<Integer> matches) {
    for (EntryRef entry : entries) {
      FlatEntry node = entry.parent;
      if (this.diff != null) {
        if (node instanceof FlatNode) {
          ((FlatNode) node).accept(this.diff);
        }
      }
      final TreeElement element = createElement(diffRef, entry);
      if (matches != null && matches.contains(entry.index)) {
        element.highlight = true;
      }
      elements.add(element);
    }
  }

  /**
   * Envelop search results into ancestor tree records
   *
   * @param hits
   * @return information about ancestors
   */
  public TreeMap<Integer, TraversalEntry> collectAncestors(List<SearchHit> hits) {
    // Sorted by heap index, which is the order buildTree emits ancestors in.
    final TreeMap<Integer, TraversalEntry> ancestors = new TreeMap<Integer, TraversalEntry>();
    for (SearchHit hit : hits) {
      int index;
      TraversalEntry view = hit.entry;
      // Climbs until getParent returns -1 or reaches an index an earlier hit already recorded;
      // each record is one level shallower than the one before, e.g. a depth-5 hit at index 40
      // with parent 12, whose parent is 0 with none above, records 40 at depth 4, 12 at 3 and 0 at
      // 2.
      for (index = view.index; index > -1;) {
        if (ancestors.containsKey(index)) break;
        view = new TraversalEntry(this.flatHeap, index, view.depth - 1);
        ancestors.put(index, view);
        index = this.flatHeap.getParent(index);
      }
    }
    return ancestors;
  }

  public List<TreeElement> buildTree(TreeMap<Integer, TraversalEntry> ancestors, List<SearchHit> matches,
                                     List<SearchHit> pathMatch) {
    // Keys are the hits' own TraversalEntry objects, so the per-view lookups below depend on
    // TraversalEntry equality.
    final Map<TraversalEntry, Set<Integer>> matchIndex = indexHighlights(matches);
    final Map<TraversalEntry, Set<Integer>> pathMatchIndex = indexHighlights(pathMatch);
    final List<TreeElement> elements = new ArrayList<TreeElement>();
    for (TraversalEntry view : ancestors.values()) {
      if (this.flatHeap.hasKeyAt(this.flatHeap.getParent(view.index))) continue;

      if (this.diff != null) {
        // create compatible diff view
        this.diff.visit(this.flatHeap, view.index);
      }
      FlatNode node = new FlatNode(this.flatHeap, view.index);
      List<EntryRef> entries = node.getEntries(this.diffStats);
      Set<Integer> matchIdx = matchIndex.get(view);
      Set<Integer> pathIdx = pathMatchIndex.get(view);

      // map list elements
      boolean empty = this.flatHeap.isNullValue(view.index);
      // Rows of a null-valued node get no highlights here; addBranchChildren applies them to
      // entries inside the opened pages instead.
      addElements(elements, node, entries, empty ? null : matchIdx);

      // Other nodes expand only entries on the path, appending those entries' children one level
      // down without highlights.
      if (empty) {
        addBranchChildren(ancestors, elements, node, entries, matchIdx, pathIdx);
      } else if (pathIdx != null) {
        for (EntryRef entry : entries) {
          if (pathIdx.contains(entry.index)) {
            final List<EntryRef> ref = entry.parent.getEntries(this.diffStats);
            addElements(elements, entry.parent, ref, null);
          }
        }
      }
    }
    return elements;
  }

  private Map<TraversalEntry, Set<Integer>> indexHighlights(List<SearchHit> matches) {
    Map<TraversalEntry, Set<Integer>> matchIndex = new HashMap<TraversalEntry, Set<Integer>>();
    for (SearchHit match : matches) {
      Set<Integer> matchSet = matchIndex.get(match.entry);
      if (matchSet == null) {
        matchIndex.put(match.entry, matchSet = new HashSet<Integer>());
      }
      matchSet.add(match.index);
    }
    return matchIndex;
  }

  private void addBranchChildren(TreeMap<Integer, TraversalEntry> ancestors, List<TreeElement> elements, FlatNode node,
                                 List<EntryRef> entries, Set<Integer> matchIdx, Set<Integer> pathIdx) {
    // collect paged info
    final Set<Integer> indices = new HashSet<Integer>();
    // Hit indexes and ancestor child positions both go through PageNode.toPageIndex into one set
    // of page numbers, matched against each PageNode's page.
    addShiftedIds(indices, matchIdx);
    addShiftedIds(indices, pathIdx);
    final int[] nodeIndices = node.getIndices();
    for (int i = 0; i < nodeIndices.length; i++) {
      // Positions holding -1 or a non-ancestor index do not open their page.
      if (nodeIndices[i] > -1 && ancestors.containsKey(nodeIndices[i])) {
        indices.add(PageNode.toPageIndex(i));
      }
    }
    // expand pages that hold matches or ancestors
    for (EntryRef entry : entries) {
      if (entry.parent instanceof PageNode && indices.contains(((PageNode) entry.parent).page)) {
        // add entries
        List<EntryRef> ref = entry.parent.getEntries(this.diffStats);
        addElements(elements, entry.parent, ref, matchIdx);
        // add path-entries
        for (EntryRef r : ref) {
          // Page entries on the path also get their own children appended, unhighlighted.
          if (pathIdx != null && pathIdx.contains(r.index)) {
            final List<EntryRef> p = r.parent.getEntries(this.diffStats);
            addElements(elements, r.parent, p, null);
          }
        }
      }
    }
  }

  private static void addShiftedIds(Set<Integer> indices, Set<Integer> matchIdx) {
    if (matchIdx != null) {
      for (Integer idx : matchIdx) {
        indices.add(PageNode.toPageIndex(idx));
      }
    }
  }

  /**
   * The row's id and size come from the entry's node, but parentId and depth come from diffRef,
   * placing it one level below the node or range view that listed it; the entry's size is shown as
   * the diff.
   */
  public TreeElement createElement(FlatEntry diffRef, EntryRef entry) {
    final TreeElement e = new TreeElement();
    final FlatEntry node = entry.parent;
    e.id = node.getName();
    e.parentId = diffRef.getName();
    e.depth = diffRef.getDepth() + 1;
    e.size = node.getSize();
    e.name = clipName(entry.name);
    e.nameTooltip = entry.name;
    e.diff = entry.size;

    final FlatRepr repr = node.getRepr();
    fillValue(e, repr, this.flatHeap, node instanceof FlatNode ? ((FlatNode) node).index : -1);
    // Link rows are off the main path and point mainPath at the link target's heap index as a
    // string.
    e.onMainPath = !(repr instanceof LinkRepr);
    e.outOfBounds = repr instanceof FlatObjectRepr && ((FlatObjectRepr) repr).isUnstored();
    if (!e.onMainPath) {
      LinkRepr link = (LinkRepr) repr;
      e.mainPath = String.valueOf(link.targetIndex);
      int objIndex = this.flatHeap.getParent(link.targetIndex);
      // If the target's parent is a map entry with a key found by FlatLookup, mainPath names that
      // entry instead, e.g. target 90 inside entry 85 yields "85".
      if (link.targetIndex > -1 && objIndex > -1) {
        final FlatObjectRepr marker = this.flatHeap.getRepr(objIndex);
        if (marker.isMapEntry() && FlatLookup.hasKey(marker, this.flatHeap, objIndex)) {
          e.mainPath = String.valueOf(objIndex);
        }
      }
    }
    final Pair<String, Boolean> describeElement = describeElement(entry, e, node, repr);
    e.elementType = describeElement.left;
    e.isDirect = describeElement.right;
    return e;
  }

  /**
   * Try to make smarter descriptions.
   */
  private Pair<String, Boolean> describeElement(EntryRef entry, TreeElement e, FlatEntry node, FlatRepr repr) {
    // Only FlatNode map entries can have this classification replaced below, by their value's.
    Pair<String, Boolean> desc = classify(node, repr);

    // try to describe map elements
    if (node instanceof FlatNode && repr.isMapEntry()) {
      final FlatNode flatNode = (FlatNode) node;
      final FlatObjectRepr flatObj = (FlatObjectRepr) repr;
      final int valueIndex = this.flatHeap.indexOfEdge(flatNode.index, flatObj.getValueLabel());
      if (valueIndex != -1) {
        final long kSize = this.flatHeap.getLong(this.flatHeap.indexOfEdge(flatNode.index, flatObj.getKeyLabel()));
        final long vSize = this.flatHeap.getLong(valueIndex);
        e.sizeTooltip = "key: " + formatNumber(kSize) + ", value: " + formatNumber(vSize);
        // Diff tooltips need a diff store, a nonzero entry diff and a diff row for this node; key
        // and value diffs are read from that row at the key and value labels' positions in the
        // node's edge names, and shown only if either is nonzero.
        if (this.diffStats != null && entry.size != 0 && this.diffStats.longRows[flatNode.index] != null) {
          final long k = this.diffStats.longRows[flatNode.index][FlatChildren.indexOf(flatObj.getKeyLabel(), this.flatHeap.edgeNames[flatNode.index])];
          final long v = this.diffStats.longRows[flatNode.index][FlatChildren.indexOf(flatObj.getValueLabel(), this.flatHeap.edgeNames[flatNode.index])];
          if (k != 0 || v != 0) {
            e.diffTooltip = "key: " + formatNumber(k) + ", value: " + formatNumber(v);
          }
        }
      }

      // replace small primitives
      int index = valueIndex;
      // The value slot is untagged if it is a handle reference; a small primitive is then
      // classified through a ReprReference, while an object reference supplies the row's type,
      // value text and outOfBounds flag in place of the entry's.
      if (HandleBits.isHandleRef(index)) {
        index = HandleBits.toggleTag(index);
      }
      if (HandleBits.isSpecial(index) && !HandleBits.isNone(index)) {
        final FlatRepr valueRepr = new ReprReference(this.flatHeap.getPrimitive(index));
        desc = classify(flatNode, valueRepr);
      }
      // replace value object
      if (HandleBits.isObjectRef(index)) {
        final FlatObjectRepr valueRepr = this.flatHeap.getRepr(index);
        desc = classify(flatNode, valueRepr);
        fillValue(e, valueRepr, this.flatHeap, index);
        e.outOfBounds = valueRepr.isUnstored();
      }
    }
    return desc;
  }

  /**
   * Pairs a type name with the isDirect flag: pages are a non-direct branch, strings and
   * non-object values are direct, collections and arrays are lists that are direct only when empty
   * by count or length (a collection reached through a non-FlatNode never is), and other objects
   * are a non-direct branch or, with no children, a direct leaf.
   */
  private Pair<String, Boolean> classify(FlatEntry node, FlatRepr repr) {
    final Pair<String, Boolean> desc;
    if (node instanceof PageNode) {
      desc = Pair.of("branch", false);
    } else if (repr instanceof FlatObjectRepr) {
      final FlatObjectRepr objRepr = (FlatObjectRepr) repr;
      if (objRepr.isString()) {
        desc = Pair.of("string", true);
      } else if (objRepr.isCollection()) {
        desc = Pair.of("list", node instanceof FlatNode ? ((FlatNode) node).count(this.diffStats) == 0 : false);
      } else if (objRepr.isArray()) {
        desc = Pair.of("list", objRepr.getLength() == 0);
      } else {
        final boolean hasChildren = node.getChildCount() > 0;
        desc = Pair.of(hasChildren ? "branch" : "leaf", !hasChildren);
      }
    } else {
      desc = Pair.of("leaf", true);
    }
    return desc;
  }

  /**
   * Formats number to string with spaces
   */
  public String formatNumber(long number) {
    // Grouping runs on the reversed text, e.g. 1234567 becomes 7654321, then 765 432 1, then 1 234
    // 567; for -123456 the '-' falls at position 6 and gets no space, giving -123 456.
    final String reversed = new StringBuilder(String.valueOf(number)).reverse().toString();
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < reversed.length(); i++) {
      // no group separator between the sign and the digits
      if (i > 0 && i % 3 == 0 && reversed.charAt(i) != '-') {
        result.append(" ");
      }
      result.append(reversed.charAt(i));
    }
    return result.reverse().toString();
  }

  private void assignOrder(List<TreeElement> elements) {
    int order = 0;
    for (TreeElement e : elements) {
      e.order = order++;
    }
  }

  /**
   * Map entries and links recurse on the repr they point to, so the row shows the final value; a
   * link's target index becomes the node index for that recursion.
   */
  public void fillValue(TreeElement element, FlatRepr repr, FlatGraph flatHeap, int nodeId) {
    if (repr instanceof FlatObjectRepr) {
      FlatObjectRepr objRepr = (FlatObjectRepr) repr;
      if (objRepr.isMapEntry()) {
        FlatRepr valueRepr = FlatLookup.getValueRepr(objRepr, flatHeap, nodeId);
        fillValue(element, valueRepr, flatHeap, nodeId);
      } else if (objRepr.isString()) {
        final String value = objRepr.getString();
        element.value = quoteAndClip(value);
        element.tooltip = '"' + value + '"';
      } else if (objRepr.isBoxed() && !objRepr.isUnstored()) {
        // markStart and markEnd both equal the prefix length, e.g. 3 for a display string of 42,
        // just before the opening parenthesis.
        final Object actualValue = flatHeap.reprs.getValue(objRepr);
        final String prefix = this.formatter.toDisplayString(actualValue) + " ";
        element.markStart = prefix.length();
        element.value = prefix + "(" + this.formatter.describeRepr(objRepr) + ")";
        element.markEnd = prefix.length();
        element.tooltip = this.formatter.describeReprQualified(objRepr);
      } else {
        element.value = this.formatter.describeRepr(objRepr);
        element.tooltip = this.formatter.describeReprQualified(objRepr);
      }
    } else if (repr instanceof ReprReference) {
      final Object value = ((ReprReference) repr).value;
      element.value = this.formatter.toDisplayString(value);
      element.tooltip = null;
    } else if (repr instanceof LinkRepr) {
      LinkRepr linkRepr = (LinkRepr) repr;
      int index = linkRepr.targetIndex;
      fillValue(element, linkRepr.resolve(), flatHeap, index);
    } else {
      element.value = repr.toString();
      element.tooltip = null;
    }
  }

  private static String quoteAndClip(String value) {
    // A 71-character string shows its first 60 characters plus the ellipsis and marker; strings of
    // 70 or fewer characters are shown whole.
    if (value.length() > 70) {
      return '"' + value.substring(0, 60) + "...\" [clipped]";
    } else {
      return '"' + value + '"';
    }
  }

  private static String clipName(String value) {
    // Only names already starting with a quote are clipped, and the kept 60 characters include
    // that quote.
    if (value.startsWith("\"") && value.length() > 70) {
      return value.substring(0, 60) + "...\" [clipped]";
    } else {
      return value;
    }
  }
}
