package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class XmlUtil {

  /**
   * Parses an XML document; returns null for blank content, throws IllegalArgumentException for
   * content that does not parse.
   */
  public static XMLElement parse(String content) {
    if (content == null || content.trim().isEmpty()) {
      return null;
    }
    XMLElement root = new XMLElement();
    try {
      // parseString reads one root element, so the prolog must be removed first.
      root.parseString(stripProlog(content));
    } catch (XMLParseException e) {
      throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
    }
    return root;
  }

  /** nanoxml reads a single element; the XML declaration and leading comments are skipped here. */
  private static String stripProlog(String content) {
    String s = content.trim();
    while (s.startsWith("<?") || s.startsWith("<!--")) {
      // indexOf gives -1 when the construct is unclosed, so end becomes 1 or 2.
      int end = s.startsWith("<?") ? s.indexOf("?>") + 2 : s.indexOf("-->") + 3;
      // An unclosed declaration or comment is left for the parser to reject.
      if (end < 3) {
        break;
      }
      s = s.substring(end).trim();
    }
    return s;
  }

  /** The direct children of the element with the given tag name, in document order. */
  public static List<XMLElement> getChildElements(XMLElement parent, String name) {
    List<XMLElement> result = new ArrayList<XMLElement>();
    if (parent == null) {
      return result;
    }
    for (Object child : parent.getChildren()) {
      // nanoxml's getChildren is untyped; each child is an XMLElement.
      XMLElement element = (XMLElement) child;
      // Names compare case-sensitively.
      if (name.equals(element.getName())) {
        result.add(element);
      }
    }
    return result;
  }

  public static String getAttribute(XMLElement element, String name) {
    return element == null ? null : element.getStringAttribute(name);
  }
}
