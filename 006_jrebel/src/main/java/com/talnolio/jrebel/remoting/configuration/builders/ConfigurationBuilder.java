package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nanoxml.XMLElement;

/**
 * Builds a module's remote configuration: the remote id from rebel-remote.xml
 * (&lt;rebel-remote&gt;&lt;id&gt;…&lt;/id&gt;&lt;/rebel-remote&gt;), the class path dirs
 * (classpath/dir) and web links (web/link[@target]/dir) from rebel.xml, each dir with its
 * include/exclude patterns. ${name} in paths is taken from the given variables, else from the
 * system properties; relative paths are resolved against the module folder.
 */
public class ConfigurationBuilder {

  /**
   * Matches ${name}, where the name is any run of characters other than '}'; "${}" gives an empty
   * name.
   */
  private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

  private final ConfigurationSource rebelXml;
  private final ConfigurationSource rebelRemoteXml;
  private final File moduleFolder;
  private final Map<String, String> variables;

  public ConfigurationBuilder(ConfigurationSource rebelXml, ConfigurationSource rebelRemoteXml, File moduleFolder, Map<String, String> variables) {
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.moduleFolder = moduleFolder;
    // With no variables given, only system properties fill ${name}.
    this.variables = variables == null ? Collections.<String, String>emptyMap() : variables;
  }

  public Configuration build() {
    Configuration conf = new Configuration();
    try {
      XMLElement remote = XmlUtil.parse(rebelRemoteXml.getContent());
      // Each id element overwrites the previous one, so the last one wins. Without any id element,
      // the remote id is left unset.
      for (XMLElement id : XmlUtil.getChildElements(remote, "id")) {
        // An empty id element gives a null id; otherwise surrounding whitespace is trimmed.
        conf.setRemoteId(id.getContent() == null ? null : id.getContent().trim());
      }

      // If either file cannot be read, IllegalStateException is thrown and no partial
      // configuration is returned.
      XMLElement application = XmlUtil.parse(rebelXml.getContent());
      List<Dir> classPaths = new ArrayList<Dir>();
      for (XMLElement classpath : XmlUtil.getChildElements(application, "classpath")) {
        for (XMLElement dir : XmlUtil.getChildElements(classpath, "dir")) {
          // Class path dirs get an empty target, so their remote paths are relative to the class
          // path root.
          classPaths.add(toDir(dir, ResType.classpath, ""));
        }
      }
      conf.setClassPaths(classPaths);

      List<Link> webPaths = new ArrayList<Link>();
      for (XMLElement web : XmlUtil.getChildElements(application, "web")) {
        for (XMLElement link : XmlUtil.getChildElements(web, "link")) {
          // "/static/" and "static" give the same target. A missing target gives "", the web root.
          String target = trimSlashes(XmlUtil.getAttribute(link, "target"));
          List<Dir> dirs = new ArrayList<Dir>();
          for (XMLElement dir : XmlUtil.getChildElements(link, "dir")) {
            dirs.add(toDir(dir, ResType.web, target));
          }
          webPaths.add(new Link(target, dirs));
        }
      }
      conf.setWebPaths(webPaths);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read the remote configuration: " + e.getMessage(), e);
    }
    return conf;
  }

  private Dir toDir(XMLElement dir, ResType resType, String target) {
    List<String> includes = new ArrayList<String>();
    for (XMLElement include : XmlUtil.getChildElements(dir, "include")) {
      includes.add(XmlUtil.getAttribute(include, "name"));
    }
    List<String> excludes = new ArrayList<String>();
    for (XMLElement exclude : XmlUtil.getChildElements(dir, "exclude")) {
      excludes.add(XmlUtil.getAttribute(exclude, "name"));
    }
    File root = new File(resolveVariables(XmlUtil.getAttribute(dir, "name")));
    if (!root.isAbsolute()) {
      // Relative paths resolve against the module folder, not the process's working directory.
      // Example: "target/classes" becomes <module>/target/classes.
      root = new File(moduleFolder, root.getPath());
    }
    return new Dir(root, resType, target, includes, excludes);
  }

  private String resolveVariables(String value) {
    if (value == null) {
      return "";
    }
    Matcher matcher = VARIABLE_PATTERN.matcher(value);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      String name = matcher.group(1);
      // The given variables take precedence over system properties. A name mapped to null falls
      // through to keeping the original text.
      String replacement = variables.containsKey(name) ? variables.get(name) : System.getProperty(name);
      // An unknown name is left as "${name}" in the path. quoteReplacement keeps '$' and '\' in
      // values, such as Windows paths, from being read as group references. Example:
      // "${home}/classes" with home=/u/a gives "/u/a/classes".
      matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

  private static String trimSlashes(String target) {
    // Only slashes at the ends are removed: "/a/b/" gives "a/b" and "/" gives "".
    String t = target == null ? "" : target.trim();
    while (t.startsWith("/")) {
      t = t.substring(1);
    }
    while (t.endsWith("/")) {
      t = t.substring(0, t.length() - 1);
    }
    return t;
  }
}
