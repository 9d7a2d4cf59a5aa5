package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * A predicate for true or false evaluation of DomNode objects.
 */
public interface DomPredicate {

  /**
   * @param node the node to test
   * @return true if this predicate accepts the element, false otherwise
   */
  boolean testNode(Node node);

}
