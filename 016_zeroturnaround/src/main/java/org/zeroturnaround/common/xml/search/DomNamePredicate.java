package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * DomPredicate implementation that tests if the name of the node matches the given parameter.
 */
public class DomNamePredicate implements DomPredicate {

  private String searchedName;

  public DomNamePredicate(String name) {
    searchedName = name;
  }

  /**
   * Only element nodes match. Name comparison is exact and ignores namespaces.
   */
  @Override
  public boolean testNode(Node n) {
    boolean isElement = (n.getNodeType() == Node.ELEMENT_NODE);
    boolean nameMatches = n.getNodeName().equals(searchedName);
    return (isElement && nameMatches);
  }

}
