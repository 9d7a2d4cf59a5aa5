/*
 * Turns a snapshot's flat object graph into flat lists of TreeElement rows for display. buildTree
 * lists the children of one object, or of one of its fields. buildPathTree searches for an object,
 * collectPaths gathers every node on the way back to the root, and buildElements emits the
 * children of those nodes, highlighting the fields on the found path and expanding the focused
 * ones. createElement fills each row, with fillValue producing the shown text and
 * resolveElementType and classifyRepr choosing its kind. The graph, the optional traversal and its
 * object table are read from the snapshot once, at construction, and shared by every call.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.BranchNode;
import com.talnolio.xrebel.MainPathRepr;
import com.talnolio.xrebel.ObjectEntry;
import com.talnolio.xrebel.TreeNode;
import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.FlatTraversal;
import com.talnolio.xrebel.objectgraph.flat.FlatTreeNode;
import com.talnolio.xrebel.objectgraph.flat.ObjectTable;
import com.talnolio.xrebel.objectgraph.flat.OffsetCalculator;
import com.talnolio.xrebel.objectgraph.flat.PathResolver;
import com.talnolio.xrebel.objectgraph.flat.ReprTags;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.NodeRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprNameBuilder;
import com.talnolio.xrebel.og.flat.newrepr.ValueRepr;
import com.talnolio.xrebel.og.flat.traversal.FlatGraphNode;
import com.talnolio.xrebel.og.flat.traversal.Search;
import com.talnolio.xrebel.og.flat.traversal.SearchResult;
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

public final class SnapshotBrowser {
  private final FlatGraph stack;
  /**
   * May be null when the snapshot returns none; objectTable is then null as well, and no diffs are
   * looked up.
   */
  private final FlatTraversal traversal;
  private final ObjectTable objectTable;

  private final ReprNameBuilder reprFormatter;

  public SnapshotBrowser(Snapshot snapshot) {
    this.stack = snapshot.stackData;
    this.traversal = snapshot.getTraversal();
    this.objectTable = traversal != null ? traversal.objectTable : null;
    this.reprFormatter = new ReprNameBuilder(stack);
  }

  /**
   * Lists the direct children of the object at objectIndex, or, when objectFieldId is zero or
   * more, the children of that field's child node, and numbers the rows in list order.
   */
  public List<TreeElement> buildTree(int objectIndex, int objectFieldId) {
    FlatTreeNode root = new FlatTreeNode(stack, objectIndex);
    if (traversal != null) {
      root.setTraversal(traversal);
    }

    TreeNode node = root;
    // A negative field id means the object itself is expanded.
    if (objectFieldId > -1) {
      TreeNode objectRoot = root.getChild(objectFieldId, objectTable);
      node = objectRoot;
    }

    List<ObjectEntry> children = node.getChildren(objectTable);
    List<TreeElement> elements = new ArrayList<TreeElement>();

    for (ObjectEntry e : children) {
      // The child node gets the same traversal as its parent before its row is built from it.
      if (traversal != null && e.node instanceof FlatTreeNode) {
        ((FlatTreeNode) e.node).setTraversal(traversal);
      }

      TreeElement element = createElement(node, e);
      elements.add(element);
    }

    assignOrder(elements);

    return elements;
  }

  /**
   * Finds the object with Search, then builds the rows for the path from the root down to it. The
   * single result is used both for highlighting and for expanding. Returns null when the search
   * finds nothing, and unlike buildTree it assigns no order numbers.
   */
  public List<TreeElement> buildPathTree(int objectIndex) {
    Search search = new Search(stack);
    SearchResult result = search.find(objectIndex);
    if (result != null) {
      List<SearchResult> results1 = Collections.singletonList(result);
      TreeMap<Integer, FlatGraphNode> paths = collectPaths(results1);
      List<TreeElement> elements = buildElements(paths, results1, results1);
      return elements;
    }
    return null;
  }

  /**
   * Appends one row per child of parent, passing the traversal on first. A row is highlighted when
   * its field id is in highlight; a null highlight marks none.
   */
  private void addChildElements(List<TreeElement> elements, TreeNode parent, List<ObjectEntry> children, Set<Integer> highlight) {
    for (ObjectEntry e : children) {
      TreeNode child = e.node;
      if (traversal != null && child instanceof FlatTreeNode) {
        ((FlatTreeNode) child).setTraversal(traversal);
      }
      TreeElement element = createElement(parent, e);
      if (highlight != null && highlight.contains(e.fieldId)) {
        element.highlight = true;
      }
      elements.add(element);
    }
  }

  /**
   * Walks from each result's node up through getParent until -1, keying every node by its index,
   * so the TreeMap yields them in ascending index order. A node already in the map stops the walk,
   * because its ancestors were added with it. Example: results at nodes 7 and 9, both with parent
   * 3 whose parent is 0, give keys 0, 3, 7 and 9, and the second walk stops at 3.
   */
  public TreeMap<Integer, FlatGraphNode> collectPaths(List<SearchResult> results) {
    TreeMap<Integer, FlatGraphNode> nodes = new TreeMap<Integer, FlatGraphNode>();
    for (SearchResult r : results) {
      // add all nodes, up to the root
      FlatGraphNode resultNode = r.node;
      int nodeIndex = resultNode.index;
      while (nodeIndex > -1) {
        if (!nodes.containsKey(nodeIndex)) {
          // The depth drops by one at each step, starting one below the result node's own depth.
          resultNode = new FlatGraphNode(stack, nodeIndex, resultNode.depth - 1);
          nodes.put(nodeIndex, resultNode);
          nodeIndex = stack.getParent(nodeIndex);
        } else {
          // Ends the walk; the rest of the chain is already in the map.
          nodeIndex = -1;
        }
      }
    }

    return nodes;
  }

  /**
   * Goes through the collected nodes in index order and, for each one whose parent is not hidden,
   * emits rows for all of its children. The results decide which fields are highlighted, and focus
   * decides which fields are expanded one level further. Branch nodes are not highlighted
   * directly; addBranchElements picks the sub-branches that carry on along the path.
   */
  public List<TreeElement> buildElements(TreeMap<Integer, FlatGraphNode> paths, List<SearchResult> results, List<SearchResult> focus) {
    Map<FlatGraphNode, Set<Integer>> highlightFields = indexByPath(results);
    Map<FlatGraphNode, Set<Integer>> expandFields = indexByPath(focus);

    ArrayList<TreeElement> elements = new ArrayList<TreeElement>();
    for (FlatGraphNode p : paths.values()) {
      // Children of a node whose parent is hidden are left out, but the loop carries on with the
      // remaining nodes.
      if (stack.isHidden(stack.getParent(p.index))) {
        // nodes under a hidden parent are skipped
      } else {
        if (traversal != null) {
          traversal.visit(stack, p.index);
        }

        FlatTreeNode parent = new FlatTreeNode(stack, p.index);
        List<ObjectEntry> children = parent.getChildren(objectTable);

        Set<Integer> highlight = highlightFields.get(p);
        Set<Integer> expand = expandFields.get(p);

        int nodeIndex = p.index;
        boolean branch = stack.isBranch(nodeIndex);
        // Highlight is passed only for non-branch nodes; for a branch, the highlighted field ids
        // are mapped to branch ids inside addBranchElements.
        addChildElements(elements, parent, children, branch ? null : highlight);
        if (branch) {
          // dealing with a branch, check the children as well
          addBranchElements(paths, elements, parent, children, highlight, expand);
        } else if (expand != null) {
          // not a branch, but expand next level
          for (ObjectEntry e : children) {
            // Only children whose field is in the focus set get their own children listed, and
            // those rows are never highlighted.
            if (expand.contains(e.fieldId)) {
              List<ObjectEntry> subChildren = e.node.getChildren(objectTable);
              addChildElements(elements, e.node, subChildren, null);
            }
          }
        }
      }
    }

    return elements;
  }

  /**
   * Indexes a list of search results by their flat graph node
   *
   * @param results search results list
   * @return search results indexed by node
   */
  private Map<FlatGraphNode, Set<Integer>> indexByPath(List<SearchResult> results) {
    Map<FlatGraphNode, Set<Integer>> index = new HashMap<FlatGraphNode, Set<Integer>>();
    for (SearchResult r : results) {
      Set<Integer> fields = index.get(r.node);
      if (fields == null) {
        fields = new HashSet<Integer>();
        index.put(r.node, fields);
      }
      fields.add(r.fieldId);
    }

    return index;
  }

  /**
   * For a branch node, decides which branch children matter: those whose branch id matches a
   * highlighted or focused field, plus every field slot whose target object is itself on a
   * collected path. Each such branch adds its children as rows, highlighted by the original field
   * ids, and its focused sub-children get one more level of rows.
   */
  private void addBranchElements(TreeMap<Integer, FlatGraphNode> paths, List<TreeElement> elements, FlatTreeNode parent, List<ObjectEntry> children, Set<Integer> highlight, Set<Integer> expand) {
    // if this is a branch node, include all of its immediate children
    Set<Integer> importantFields = new HashSet<Integer>();
    addAllIds(importantFields, highlight);
    addAllIds(importantFields, expand);

    // Each entry holds the target object index for field slot i, and slot i matches branch id
    // toBranchId(i); entries below 0 are skipped.
    int[] fa = parent.getFieldTargets();
    for (int i = 0; i < fa.length; i++) {
      if (fa[i] > -1 && paths.containsKey(fa[i])) {
        // the field matters, include it
        importantFields.add(BranchNode.toBranchId(i));
      }
    }

    for (ObjectEntry e : children) {
      if (e.node instanceof BranchNode && importantFields.contains(((BranchNode) e.node).branchId)) {
        List<ObjectEntry> subChildren = e.node.getChildren(objectTable);
        // add values of the node
        addChildElements(elements, e.node, subChildren, highlight);
        // include important sub-branches
        for (ObjectEntry ee : subChildren) {
          // expand is null when no focus result points at this node.
          if (expand != null && expand.contains(ee.fieldId)) {
            List<ObjectEntry> subChildren2 = ee.node.getChildren(objectTable);
            addChildElements(elements, ee.node, subChildren2, null);
          }
        }
      }
    }
  }

  /**
   * Converts field ids to branch ids so they can be compared with BranchNode.branchId; a null set
   * adds nothing.
   */
  private static void addAllIds(Set<Integer> to, Set<Integer> from) {
    if (from != null) {
      for (Integer i : from) {
        to.add(BranchNode.toBranchId(i));
      }
    }
  }

  /**
   * Builds one row: ids and depth from the parent, the node's size, a clipped name with the full
   * name as tooltip, the diff, the value text and the element type. For a MainPathRepr, mainPath
   * holds the target index, or the index of the target's parent when that parent is a map entry
   * that PathResolver can resolve.
   */
  public TreeElement createElement(TreeNode parent2, ObjectEntry entry2) {
    TreeElement element = new TreeElement();
    TreeNode node = entry2.node;

    element.id = node.getId();
    element.parentId = parent2.getId();
    element.depth = parent2.getDepth() + 1;
    element.size = node.getSize();
    element.name = clipName(entry2.name);
    element.nameTooltip = entry2.name;
    element.diff = entry2.diff;

    NodeRepr repr = node.getRepr();
    // Only flat tree nodes have an index; -1 is passed for any other node.
    fillValue(element, repr, stack, node instanceof FlatTreeNode ? ((FlatTreeNode) node).index : -1);

    // check for refs & reuse
    element.onMainPath = !(repr instanceof MainPathRepr);
    element.outOfBounds = repr instanceof FlatObjectRepr && ((FlatObjectRepr) repr).isOutOfBounds();
    if (!element.onMainPath) {
      MainPathRepr branchRepr = (MainPathRepr) repr;
      element.mainPath = String.valueOf(branchRepr.targetIndex);
      // let's try to resolve the actual path
      int originalId = branchRepr.targetIndex;
      // Parent of the target; when either index is -1, the target index stays as the path.
      int mainPathId = stack.getParent(originalId);
      if (branchRepr.targetIndex > -1 && mainPathId > -1) {
        FlatObjectRepr mainPathRepr = stack.getRepr(mainPathId);

        if (mainPathRepr.isMapEntry()) {
          if (PathResolver.isResolvable(mainPathRepr, stack, mainPathId)) {
            element.mainPath = String.valueOf(mainPathId);
          }
        } else {
          // not resolveable, use the original
        }
      } else {
        // when id is -1, the original path can't be calculated
      }
    }

    Pair<String, Boolean> classifyType = resolveElementType(entry2, element, node, repr);
    element.elementType = classifyType.left;
    element.isDirect = classifyType.right;

    return element;
  }

  /**
   * Starts from classifyRepr of the node itself. For a map entry in the flat graph, it fills size
   * tooltips for key and value, and adds diff tooltips when the object table holds diffs for this
   * node and either diff is non-zero. When the entry's value is inline or a reference, its kind
   * replaces the entry's own; for a reference the shown value is replaced as well.
   */
  private Pair<String, Boolean> resolveElementType(ObjectEntry entry2, TreeElement element, TreeNode node, NodeRepr repr) {
    // classify element
    Pair<String, Boolean> classifyType = classifyRepr(node, repr);
    if ((node instanceof FlatTreeNode) && repr.isMapEntry()) {
      FlatTreeNode flatNode = (FlatTreeNode) node;
      FlatObjectRepr hmRepr = (FlatObjectRepr) repr;

      int valueId = stack.getFieldValue(flatNode.index, hmRepr.getValueField());
      // A value id of -1 skips the size and diff tooltips.
      if (valueId != -1) {
        int keyId = stack.getFieldValue(flatNode.index, hmRepr.getKeyField());
        long keySize = stack.getSize(keyId);
        long valueSize = stack.getSize(valueId);
        element.sizeTooltip = "key: " + formatCount(keySize) + ", value: " + formatCount(valueSize);

        if (objectTable != null && entry2.diff != 0 && objectTable.diffs[flatNode.index] != null) {
          // Diffs are stored per field slot; OffsetCalculator turns the field into the slot index
          // for this node's layout.
          long keyDiff = objectTable.diffs[flatNode.index][OffsetCalculator.indexOf(hmRepr.getKeyField(), stack.layouts[flatNode.index])];
          long valueDiff = objectTable.diffs[flatNode.index][OffsetCalculator.indexOf(hmRepr.getValueField(), stack.layouts[flatNode.index])];
          if (keyDiff != 0 || valueDiff != 0) {
            element.diffTooltip = "key: " + formatCount(keyDiff) + ", value: " + formatCount(valueDiff);
          }
        }
      }

      // treat the value repr
      int repr2 = valueId;
      // Wrapped ids are unwrapped before their tag is checked.
      if (ReprTags.isWrapped(valueId)) {
        repr2 = ReprTags.unwrap(valueId);
      }

      // An inline non-null value is classified as a plain value; a null inline value keeps the
      // entry's own classification.
      if (ReprTags.isInline(repr2) && !ReprTags.isNull(repr2)) {
        classifyType = classifyRepr(flatNode, new ValueRepr(stack.getValue(repr2)));
      }

      // if it's a reference, use that instead
      if (ReprTags.isReference(repr2)) {
        FlatObjectRepr valueRepr = stack.getRepr(repr2);
        classifyType = classifyRepr(flatNode, valueRepr);
        fillValue(element, valueRepr, stack, repr2);
        element.outOfBounds = valueRepr.isOutOfBounds();
      }
    }
    return classifyType;
  }

  /**
   * Returns the kind of a row and a flag that is true when the row has nothing to expand. Strings
   * and childless objects are leaves with the flag set, and branch nodes and objects with children
   * are branches without it. Collections and arrays are lists, flagged only when empty.
   */
  private Pair<String, Boolean> classifyRepr(TreeNode node, NodeRepr repr) {
    if (node instanceof BranchNode) {
      return Pair.of("branch", false);
    }
    if (repr instanceof FlatObjectRepr) {
      FlatObjectRepr objectRepr = (FlatObjectRepr) repr;

      if (objectRepr.isString()) {
        return Pair.of("string", true);
      } else if (objectRepr.isCollection()) {
        // Collections not backed by a flat tree node are never flagged as empty.
        return Pair.of("list", node instanceof FlatTreeNode ? ((FlatTreeNode) node).getElementCount(objectTable) == 0 : false);
      } else if (objectRepr.isArray()) {
        return Pair.of("list", objectRepr.getLength() == 0);
      } else if (node.getChildCount() > 0) {
        return Pair.of("branch", false);
      } else {
        return Pair.of("leaf", true);
      }

    } else {
      return Pair.of("leaf", true);
    }
  }

  /**
   * Groups digits in threes with spaces: the digits are reversed, a space goes before every third
   * one, and the result is reversed back, so 1234567 gives 1 234 567. A minus sign counts as a
   * digit, so -123 gives "- 123".
   */
  public String formatCount(long value) {
    String s = String.valueOf(value);
    String reversed = new StringBuilder(s).reverse().toString();

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < reversed.length(); i++) {
      if (i > 0 && i % 3 == 0) {
        sb.append(" ");
      }
      sb.append(reversed.charAt(i));
    }
    String commaAdded = sb.reverse().toString();
    return commaAdded;
  }

  /**
   * Numbers the rows 0, 1, 2 and so on in list order.
   */
  private void assignOrder(List<TreeElement> elements) {
    int i = 0;
    for (TreeElement e : elements) {
      e.order = i++;
    }
  }

  /**
   * Sets the row's value text and tooltip from a representation. Map entries are resolved by
   * PathResolver and filled again. Strings are quoted and clipped. Boxed values in range show the
   * box name followed by the formatted value in parentheses. A MainPathRepr is filled from its
   * target, using the target's index.
   */
  public void fillValue(TreeElement element, NodeRepr repr, FlatGraph stack, int objectIndex) {
    if (repr instanceof FlatObjectRepr) {
      FlatObjectRepr repr2 = (FlatObjectRepr) repr;
      if (repr2.isMapEntry()) {
        fillValue(element, PathResolver.resolveEntry(repr2, stack, objectIndex), stack, objectIndex);
      } else if (repr2.isString()) {
        String value = repr2.getString();
        element.value = clipQuoted(value);
        element.tooltip = "\"" + value + "\"";
      } else if (repr2.isBoxed() && !repr2.isOutOfBounds()) {
        Object box = stack.reprContext.lookup(repr2);
        String boxName = reprFormatter.format(box) + " ";
        // markStart and markEnd are both set to the length of the box name, including its trailing
        // space.
        element.markStart = boxName.length();
        element.value = boxName + "(" + reprFormatter.format(repr2) + ")";
        element.markEnd = boxName.length();
        element.tooltip = reprFormatter.describe(repr2);
      } else {
        element.value = reprFormatter.format(repr2);
        element.tooltip = reprFormatter.describe(repr2);
      }
    } else if (repr instanceof ValueRepr) {
      Object o = ((ValueRepr) repr).value;
      element.value = reprFormatter.format(o);
      element.tooltip = null;
    } else if (repr instanceof MainPathRepr) {
      fillValue(element, ((MainPathRepr) repr).getTarget(), stack, ((MainPathRepr) repr).targetIndex);
    } else {
      element.value = repr.toString();
      element.tooltip = null;
    }
  }

  /**
   * Strings longer than 70 characters are cut to their first 60 and marked as clipped, so a
   * 100-character string shows 60 of them; the tooltip keeps the full value.
   */
  private static String clipQuoted(String value) {
    String escaped = value;
    if (escaped.length() > 70) {
      return "\"" + escaped.substring(0, 60) + "...\" [clipped]";
    } else {
      return "\"" + escaped + "\"";
    }
  }

  /**
   * Only names that start with a quote and are longer than 70 characters are cut to 60 characters,
   * the leading quote included.
   */
  private static String clipName(String value) {
    String escaped = value;
    if (escaped.startsWith("\"") && escaped.length() > 70) {
      return escaped.substring(0, 60) + "...\" [clipped]";
    } else {
      return escaped;
    }
  }
}
