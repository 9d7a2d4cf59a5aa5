package org.zeroturnaround.common.args.store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * The JVM options of a GlassFish domain: the <code>jvm-options</code> elements of the server's
 * <code>java-config</code> in <code>domain.xml</code> (config "server-config", else the first one), one argument each.
 */
public class GlassFishXmlArgStore implements IPersistentArgStore {

  private final File domainXml;

  public GlassFishXmlArgStore(File domainXml) {
    this.domainXml = domainXml;
  }

  /**
   * The java-config of the config named server-config wins. Otherwise the first java-config at any
   * depth is used, whichever config holds it. If there is none, this throws.
   */
  private static Element javaConfig(Document doc) {
    NodeList configs = XmlFiles.elements(doc.getDocumentElement(), "config");
    for (int i = 0; i < configs.getLength(); i++) {
      Element config = (Element) configs.item(i);
      if ("server-config".equals(config.getAttribute("name"))) {
        NodeList javaConfigs = XmlFiles.elements(config, "java-config");
        if (javaConfigs.getLength() > 0) {
          return (Element) javaConfigs.item(0);
        }
      }
    }
    NodeList javaConfigs = XmlFiles.elements(doc.getDocumentElement(), "java-config");
    if (javaConfigs.getLength() == 0) {
      throw new IllegalStateException("No java-config in " + doc.getDocumentURI());
    }
    return (Element) javaConfigs.item(0);
  }

  private static List<Element> jvmOptions(Element javaConfig) {
    List<Element> result = new ArrayList<Element>();
    // Only direct children count here, unlike elements(), which searches every level.
    for (Node child = javaConfig.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && "jvm-options".equals(XmlFiles.localName(child))) {
        result.add((Element) child);
      }
    }
    return result;
  }

  private static List<String> texts(List<Element> elements) {
    List<String> result = new ArrayList<String>();
    for (Element element : elements) {
      // Trimmed so white space around the element text plays no part in matching.
      result.add(element.getTextContent().trim());
    }
    return result;
  }

  private ArgList read() {
    // Property support is on, so a -D option is replaced or removed by name.
    return new ArgList(texts(jvmOptions(javaConfig(XmlFiles.load(domainXml)))), true);
  }

  @Override
  public void apply(ArgChanges changes) {
    Document doc = XmlFiles.load(domainXml);
    Element javaConfig = javaConfig(doc);
    List<Element> elements = jvmOptions(javaConfig);
    ArgList args = new ArgList(texts(elements), true);
    // ID because each option has its own element, so a value with spaces needs no quotes.
    List<String> changed = args.changed(changes, ArgFormatter.ID);
    // When nothing changed, the file is not rewritten at all.
    if (changed.equals(args.args)) {
      return;
    }
    for (Element element : elements) {
      Node before = element.getPreviousSibling();
      // The blank text before each old element goes with it, so no empty lines are left behind.
      if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().trim().length() == 0) {
        javaConfig.removeChild(before);
      }
      javaConfig.removeChild(element);
    }
    Node last = javaConfig.getLastChild();
    String indent = "\n";
    // A trailing blank text node holds the end tag's indentation. New elements take it plus two
    // spaces, e.g. "\n    " becomes "\n      ".
    if (last != null && last.getNodeType() == Node.TEXT_NODE && last.getTextContent().trim().length() == 0) {
      javaConfig.removeChild(last);
      indent = last.getTextContent() + "  ";
    }
    // New elements go after every other child, so options that sat between other elements move to
    // the end.
    for (String arg : changed) {
      Element element = doc.createElement("jvm-options");
      element.setTextContent(arg);
      javaConfig.appendChild(doc.createTextNode(indent));
      javaConfig.appendChild(element);
    }
    // The end tag's indentation goes back last, so the closing tag keeps its line.
    if (last != null && last.getNodeType() == Node.TEXT_NODE) {
      javaConfig.appendChild(last);
    }
    XmlFiles.save(doc, domainXml);
  }

  @Override
  public boolean contains(IArgument arg) {
    return read().contains(arg);
  }

  @Override
  public List<IArgument> findAll(IArgument filter) {
    return read().findAll(filter);
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument filter) {
    return read().findFirst(filter);
  }
}
