package org.zeroturnaround.common.args.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the server configuration files of the XML stores.
 */
class XmlFiles {

  static Document load(File file) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // External entities and external DTDs are not loaded, so parsing reads only the file itself.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(file);
    } catch (Exception e) {
      throw new IllegalStateException("Unable to read " + file, e);
    }
  }

  /**
   * Writes the document back; an XML declaration is written only when the file had one.
   */
  static void save(Document doc, File file) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The transformer's own declaration is left out. One is written by hand below, and only when
      // the file's declaration named an encoding.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      String encoding = doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8";
      transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
      // The writer uses the same encoding the transformer is told, so the written declaration
      // matches the bytes.
      Writer out = new OutputStreamWriter(new FileOutputStream(file), encoding);
      try {
        if (doc.getXmlEncoding() != null) {
          // Written before the document; the newline puts the root element on its own line.
          out.write("<?xml version=\"" + doc.getXmlVersion() + "\" encoding=\"" + encoding + "\"?>\n");
        }
        transformer.transform(new DOMSource(doc), new StreamResult(out));
      } finally {
        out.close();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Unable to write " + file, e);
    }
  }

  /**
   * @return the elements below <code>parent</code> with this name, whatever their namespace prefix
   */
  static NodeList elements(Element parent, String localName) {
    return new NamedElements(parent, localName);
  }

  static String localName(Node node) {
    String name = node.getNodeName();
    int colon = name.indexOf(':');
    // Takes the part after the first colon: "ns:java-config" gives "java-config".
    return colon == -1 ? name : name.substring(colon + 1);
  }

  private static class NamedElements implements NodeList {
    private final java.util.List<Node> nodes = new java.util.ArrayList<Node>();

    NamedElements(Element parent, String localName) {
      // getElementsByTagName("*") yields every descendant in document order, so matches at any
      // depth come in that order.
      NodeList all = parent.getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) {
        if (localName.equals(localName(all.item(i)))) {
          nodes.add(all.item(i));
        }
      }
    }

    @Override
    public Node item(int index) {
      // An index past the end gives null, as a NodeList does.
      return index < nodes.size() ? nodes.get(index) : null;
    }

    @Override
    public int getLength() {
      return nodes.size();
    }
  }
}
