package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * DomPredicate implementation that tests if the name and the text content of the node matches the given parameters.
 */
public class DomNameAndTextContentPredicate implements DomPredicate {

  private String searchedName;
  private String searchedValue;

  public DomNameAndTextContentPredicate(String name, String value) {
    searchedName = name;
    searchedValue = value;
  }

  /**
   * Compares the full text content, which includes the text of all descendants, with exact case.
   */
  @Override
  public boolean testNode(Node n) {
    boolean isElement = (n.getNodeType() == Node.ELEMENT_NODE);
    boolean nameMatches = n.getNodeName().equals(searchedName);
    // Called on the searched value, so a null node text gives false and never throws.
    boolean valueMatches = searchedValue.equals(n.getTextContent());
    return (isElement && nameMatches && valueMatches);
  }

}
