package org.zeroturnaround.common.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML helpers.
 */
public class XmlUtil {

  /** Parses the text; a warning or error of the parser fails the call. */
  public static Document loadXmlWithErrors(String xml) throws IOException, SAXException, ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // With namespaces on, getTagName keeps the prefix as written. Documents that bind the same
    // namespace to different prefixes therefore give different tokens.
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Rethrowing makes warnings and recoverable errors fail the parse instead of only being
    // reported.
    builder.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException e) throws SAXParseException {
        throw e;
      }

      @Override
      public void error(SAXParseException e) throws SAXParseException {
        throw e;
      }

      @Override
      public void fatalError(SAXParseException e) throws SAXParseException {
        throw e;
      }
    });
    // The parser reads bytes, so an encoding declaration in the text other than UTF-8 decides how
    // these bytes are decoded.
    return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * A text that is the same for documents that differ only in layout: element names, attributes
   * (sorted) and trimmed text, without comments and whitespace between elements.
   */
  public static String convertXMLToTextToken(String xml) throws Exception {
    StringBuilder b = new StringBuilder();
    // Example: <a y="2" x="1">  hi  <!-- c --></a> gives <a x="1" y="2">hi</a>.
    append(loadXmlWithErrors(xml).getDocumentElement(), b);
    return b.toString();
  }

  private static void append(Element element, StringBuilder b) {
    b.append('<').append(element.getTagName());
    NamedNodeMap attributes = element.getAttributes();
    List<String> attrs = new ArrayList<>();
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr a = (Attr) attributes.item(i);
      // Namespace declarations (xmlns...) are attributes here too, so they are part of the token.
      attrs.add(a.getName() + "=\"" + a.getValue() + "\"");
    }
    // Sorting makes the token independent of attribute order, which the DOM map does not keep as
    // written.
    Collections.sort(attrs);
    for (String a : attrs) {
      b.append(' ').append(a);
    }
    b.append('>');
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child instanceof Element) {
        append((Element) child, b);
      } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        // Only the ends are trimmed: "a  b" and "a b" give different tokens. Neighbouring texts
        // are joined without a separator.
        String text = child.getNodeValue().trim();
        if (!text.isEmpty()) {
          b.append(text);
        }
      }
    }
    b.append("</").append(element.getTagName()).append('>');
  }
}
