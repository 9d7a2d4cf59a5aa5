package org.zeroturnaround.common.xml.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class that can search recursively over the whole DOM tree and find the nodes that match
 * the predicate.
 */
public class DomSearcher {

  /**
   * Returns recursively a result list of suitable child nodes.
   * @param node the root node to recursively check the child elements
   * @param p the predicate to test a child node
   * @return the list of nodes
   */
  public static List<Node> findRecursively(Node node, DomPredicate p) {
    // Depth-first in document order. The search never descends into a matching node, so nested
    // matches under it are left out. The root itself is never tested.
    NodeList children = node.getChildNodes();
    List<Node> suitableChildren = new ArrayList<Node>();
    for (int i = 0; i < children.getLength();i++) {
      Node child = children.item(i);
      if (p.testNode(child)) {
        suitableChildren.add(child);
      } else {
        List<Node> recursiveSearchResults = findRecursively(child, p);
        suitableChildren.addAll(recursiveSearchResults);
      }
    }
    return suitableChildren;
  }

}
