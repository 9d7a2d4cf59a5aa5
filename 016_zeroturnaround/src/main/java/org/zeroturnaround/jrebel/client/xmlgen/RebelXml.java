package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the text of a rebel.xml: the module id, the class path directories and the web links
 * (target path to directories), as the agent reads them (application/id, classpath/dir@name,
 * web/link@target/dir@name).
 */
public class RebelXml {

  /** The IDE that generates the file (written to the generated-by attribute). */
  public enum Product {
    INTELLIJ, ECLIPSE, NETBEANS;

    /**
     * For example, INTELLIJ gives "intellij".
     */
    String id() {
      return name().toLowerCase(Locale.ENGLISH);
    }
  }

  /** A directory entry. */
  public static class Dir {
    /**
     * Kept as given and escaped only when written. A null name fails in build.
     */
    private final String name;

    public Dir(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  private final Product product;
  private String moduleId;
  private final List<Dir> classPath = new ArrayList<>();
  /**
   * Keeps targets in first-added order. Dirs added under the same target share one link element.
   */
  private final Map<String, List<Dir>> web = new LinkedHashMap<>();

  public RebelXml(Product product) {
    this.product = product;
  }

  public void setModuleID(String moduleId) {
    this.moduleId = moduleId;
  }

  public void addToClassPath(Dir dir) {
    classPath.add(dir);
  }

  public void addToWeb(String target, Dir dir) {
    web.computeIfAbsent(target, t -> new ArrayList<>()).add(dir);
  }

  public String build() {
    StringBuilder b = new StringBuilder();
    b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    b.append("<application generated-by=\"").append(product.id()).append("\">\n\n");
    // The id element is written only when set.
    if (moduleId != null) {
      b.append("\t<id>").append(escape(moduleId)).append("</id>\n\n");
    }
    // The classpath element is always written, even when empty.
    b.append("\t<classpath>\n");
    for (Dir dir : classPath) {
      b.append("\t\t<dir name=\"").append(escape(dir.getName())).append("\">\n\t\t</dir>\n");
    }
    b.append("\t</classpath>\n");
    // The web element is left out when no links exist.
    if (!web.isEmpty()) {
      b.append("\n\t<web>\n");
      for (Map.Entry<String, List<Dir>> e : web.entrySet()) {
        b.append("\t\t<link target=\"").append(escape(e.getKey())).append("\">\n");
        for (Dir dir : e.getValue()) {
          b.append("\t\t\t<dir name=\"").append(escape(dir.getName())).append("\">\n\t\t\t</dir>\n");
        }
        b.append("\t\t</link>\n");
      }
      b.append("\t</web>\n");
    }
    b.append("\n</application>\n");
    return b.toString();
  }

  private static String escape(String s) {
    // "&" is replaced first so later entities are not escaped twice: "a<b" gives "a&lt;b", not
    // "a&amp;lt;b". A null string fails here.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
