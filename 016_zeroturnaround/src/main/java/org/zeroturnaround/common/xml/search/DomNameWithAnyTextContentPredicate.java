package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

/**
 * DomPredicate implementation that tests if the name of the node matches the given parameter and
 * the text content is not empty.
 */
public class DomNameWithAnyTextContentPredicate implements DomPredicate {

  private String searchedName;

  public DomNameWithAnyTextContentPredicate(String name) {
    searchedName = name;
  }

  /**
   * Matches an element whose name is equal and whose text content, including descendants, has at
   * least one character.
   */
  @Override
  public boolean testNode(Node n) {
    boolean isElement = (n.getNodeType() == Node.ELEMENT_NODE);
    boolean nameMatches = n.getNodeName().equals(searchedName);
    String textContent = n.getTextContent();
    return (isElement && nameMatches && textContent != null && textContent.length() > 0);
  }

}
