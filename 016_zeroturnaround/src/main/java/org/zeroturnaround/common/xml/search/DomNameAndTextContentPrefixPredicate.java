/*
 * Matches element nodes whose name equals the given name and whose text content starts with the
 * given prefix. An empty prefix accepts any such element with non-null text.
 */
package org.zeroturnaround.common.xml.search;

import org.w3c.dom.Node;

public class DomNameAndTextContentPrefixPredicate implements DomPredicate {

  private String searchedName;
  private String searchedValue;

  public DomNameAndTextContentPrefixPredicate(String name, String value) {
    searchedName = name;
    searchedValue = value;
  }

  @Override
  public boolean testNode(Node n) {
    boolean isElement = (n.getNodeType() == Node.ELEMENT_NODE);
    boolean nameMatches = n.getNodeName().equals(searchedName);
    String textContent = n.getTextContent();
    // The text must be checked for null before startsWith, because getTextContent returns null for
    // document and doctype nodes.
    if (textContent == null) {
      return false;
    }
    boolean textBeginningMatches = textContent.startsWith(searchedValue);
    return (isElement && nameMatches && textBeginningMatches);
  }

}
