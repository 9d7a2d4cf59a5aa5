package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.Maybe;

/**
 * Variables of a WebSphere server: the variables.xml files of the server, its node and its cell
 * (the first that defines a variable wins), as the admin console writes them beside server.xml.
 */
public class WASVariables {

  /**
   * Searched in this order: server, node, cell. The first file with a non-empty value wins. A file
   * that does not exist is skipped at lookup.
   */
  private final List<File> variableFiles;

  private WASVariables(List<File> variableFiles) {
    this.variableFiles = variableFiles;
  }

  /** serverXml: &lt;profile&gt;/config/cells/&lt;cell&gt;/nodes/&lt;node&gt;/servers/&lt;server&gt;/server.xml */
  public static WASVariables fromServerXmlPath(File serverXml) {
    List<File> files = new ArrayList<>();
    File serverDir = serverXml.getParentFile();
    if (serverDir != null) {
      files.add(new File(serverDir, "variables.xml"));
      // The node directory is two levels above the server directory, past the servers folder. For
      // cells/c1/nodes/n1/servers/s1/server.xml this gives s1, then n1, then c1. A path too short
      // for a level leaves it and the levels above it out.
      File nodeDir = serverDir.getParentFile() == null ? null : serverDir.getParentFile().getParentFile();
      if (nodeDir != null) {
        files.add(new File(nodeDir, "variables.xml"));
        File cellDir = nodeDir.getParentFile() == null ? null : nodeDir.getParentFile().getParentFile();
        if (cellDir != null) {
          files.add(new File(cellDir, "variables.xml"));
        }
      }
    }
    return new WASVariables(files);
  }

  public Maybe<String> getJavaHome() {
    return get("JAVA_HOME");
  }

  public Maybe<String> get(String name) {
    for (File file : variableFiles) {
      if (!file.isFile()) {
        continue;
      }
      try {
        // Every lookup parses the files again, so later edits are seen by the same instance.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList entries = doc.getElementsByTagName("entries");
        for (int i = 0; i < entries.getLength(); i++) {
          Element entry = (Element) entries.item(i);
          // An entry with an empty value does not count, so the next file's value for that name is
          // used.
          if (name.equals(entry.getAttribute("symbolicName")) && !entry.getAttribute("value").isEmpty()) {
            return Maybe.some(entry.getAttribute("value"));
          }
        }
      } catch (Exception e) {
        // an unreadable file defines nothing
      }
    }
    return Maybe.none();
  }
}
