/*
 * Answers two lookups over a FlatGraph by running a Walker. findEdges collects every edge whose
 * label contains the needle, ignoring case. findEdge returns the first edge, in breadth-first
 * order, that points at the target, or at its parent when that parent is an object. It returns
 * null if the walk ends without one.
 */
package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.og.flat.FlatGraph;

import java.util.ArrayList;
import java.util.List;

public class Search {

  private final FlatGraph graph;

  public Search(FlatGraph graph) {
    this.graph = graph;
  }

  public List<Edge> findEdges(String needle) {
    MatchCollector traversal = new MatchCollector(needle);
    Walker walker = new Walker();
    walker.walk(graph, traversal);
    return traversal.matches;
  }

  public Edge findEdge(int target) {
    int parent = graph.parentIndex(target);
    // For target 12 whose parent 7 is an object, the search looks for an edge into 7. With no
    // parent (-1) or a non-object parent, it looks for 12 itself.
    final int endpoint = parent > -1 && graph.isObject(parent) ? parent : target;
    Walker traversal = new Walker();
    try {
      traversal.walk(graph, new TraversalVisitor() {
        @Override
        public void visitNode(Node node) {
        }

        @Override
        public void visitEdge(Node node, int childIndex) {
          if (node.children[childIndex] == endpoint) {
            throw new Found(new Edge(node, childIndex)); // not really an exception; just use it for control flow
          }
        }
      });
      return null;
    } catch (Found ex) {
      return ex.edge;
    }
  }

  private static final class MatchCollector implements TraversalVisitor {
    final List<Edge> matches = new ArrayList<Edge>();
    final String needle;

    MatchCollector(String needle) {
      // Lowercased once, so each comparison only has to lowercase the label.
      this.needle = needle.toLowerCase();
    }

    @Override
    public void visitNode(Node node) {
    }

    @Override
    public void visitEdge(Node node, int childIndex) {
      // Nodes without labels, such as raw reprs, yield no matches.
      if (node.labels != null && node.labels[childIndex].toLowerCase().contains(needle)) {
        matches.add(new Edge(node, childIndex));
      }
    }
  }

  private static final class Found extends RuntimeException {
    static final long serialVersionUID = 1L;
    final Edge edge;

    Found(Edge edge) {
      this.edge = edge;
    }

    @Override
    public Throwable fillInStackTrace() {
      return this;
    }
  }
}
