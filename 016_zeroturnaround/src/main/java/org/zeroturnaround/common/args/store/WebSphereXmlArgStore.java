package org.zeroturnaround.common.args.store;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * The JVM arguments of a WebSphere server: the <code>genericJvmArguments</code> attribute of the first
 * <code>jvmEntries</code> element in the server's <code>server.xml</code>.
 */
public class WebSphereXmlArgStore implements IPersistentArgStore {

  private static final String ATTR_GENERIC_JVM_ARGUMENTS = "genericJvmArguments";

  private final File serverXml;

  public WebSphereXmlArgStore(File serverXml) {
    this.serverXml = serverXml;
  }

  private static Element jvmEntries(Document doc) {
    // The first jvmEntries below the root, at any depth and with any prefix.
    NodeList entries = XmlFiles.elements(doc.getDocumentElement(), "jvmEntries");
    if (entries.getLength() == 0) {
      throw new IllegalStateException("No jvmEntries in " + doc.getDocumentURI());
    }
    return (Element) entries.item(0);
  }

  private StringArgStore read() {
    // QUOTED because all arguments share one attribute, so an added value with spaces must stay
    // one argument.
    return new StringArgStore(jvmEntries(XmlFiles.load(serverXml)).getAttribute(ATTR_GENERIC_JVM_ARGUMENTS), ArgFormatter.QUOTED, true);
  }

  @Override
  public void apply(ArgChanges changes) {
    Document doc = XmlFiles.load(serverXml);
    Element jvmEntries = jvmEntries(doc);
    // getAttribute gives an empty string when the attribute is missing, so the changes then start
    // from no arguments.
    String original = jvmEntries.getAttribute(ATTR_GENERIC_JVM_ARGUMENTS);
    String changed = new StringArgStore(original, ArgFormatter.QUOTED, true).preview(changes);
    // An unchanged attribute leaves the file untouched.
    if (!changed.equals(original)) {
      jvmEntries.setAttribute(ATTR_GENERIC_JVM_ARGUMENTS, changed);
      XmlFiles.save(doc, serverXml);
    }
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
