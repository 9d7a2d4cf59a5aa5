package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A local directory of rebel.xml (a class path dir or a dir of a web link) with its include and
 * exclude patterns (Ant style: "*" within a path segment, "**" across segments, "?" one char).
 */
public class Dir {

  private final File root;
  private final ResType resType;
  /** The web link target the dir's files appear under; empty for class path dirs and the web root. */
  private final String target;
  private final List<Pattern> includes = new ArrayList<Pattern>();
  private final List<Pattern> excludes = new ArrayList<Pattern>();

  public Dir(File root, ResType resType, String target, List<String> includes, List<String> excludes) {
    this.root = root;
    this.resType = resType;
    // A null target becomes empty, so getTarget never returns null and callers can test isEmpty.
    this.target = target == null ? "" : target;
    // A null include or exclude list means no patterns. With no includes, every path is taken.
    for (String include : includes == null ? Collections.<String>emptyList() : includes) {
      this.includes.add(toRegex(include));
    }
    for (String exclude : excludes == null ? Collections.<String>emptyList() : excludes) {
      this.excludes.add(toRegex(exclude));
    }
  }

  public File getRoot() {
    return root;
  }

  public ResType getResType() {
    return resType;
  }

  public String getTarget() {
    return target;
  }

  /**
   * Whether a path relative to the dir is taken: it matches an include (or there are none) and no
   * exclude.
   */
  public boolean matchesPattern(String relPath) {
    // Starts as included only when there are no include patterns.
    boolean included = includes.isEmpty();
    for (Pattern include : includes) {
      if (include.matcher(relPath).matches()) {
        included = true;
        break;
      }
    }
    if (!included) {
      return false;
    }
    // Excludes win over includes: a path matching both is not taken.
    for (Pattern exclude : excludes) {
      if (exclude.matcher(relPath).matches()) {
        return false;
      }
    }
    return true;
  }

  /** Whether the resource is one of this dir's files. */
  public boolean containsResource(RebelFile resource) {
    // The type is checked first, so a class path dir never claims a web resource, even one with
    // the same source file.
    if (resource.getResType() != resType) {
      return false;
    }
    String relPath = relativePath(resource.getSource());
    return relPath != null && matchesPattern(relPath);
  }

  /** The path of the file relative to the dir with '/' separators, or null when it lies outside. */
  public String relativePath(File file) {
    String rootPath = root.getAbsolutePath();
    String filePath = file.getAbsolutePath();
    // The separator is appended so that a sibling such as /p/web2 does not pass for root /p/web.
    // The root itself also gives null. Example: root /p/web and file /p/web/css/a.css give
    // "css/a.css".
    if (!filePath.startsWith(rootPath + File.separator)) {
      return null;
    }
    return filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
  }

  static Pattern toRegex(String antPattern) {
    // Backslashes become '/' to match the form relativePath returns.
    String p = antPattern.replace('\\', '/');
    if (p.endsWith("/")) {
      p = p + "**";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (c == '*' && i + 1 < p.length() && p.charAt(i + 1) == '*') {
        i++;
        if (i + 1 < p.length() && p.charAt(i + 1) == '/') {
          i++;
          sb.append("(?:.*/)?");
        } else {
          // A "**" that is not followed by '/' spans separators.
          sb.append(".*");
        }
      } else if (c == '*') {
        sb.append("[^/]*");
      } else if (c == '?') {
        sb.append("[^/]");
      } else {
        // Every other character is quoted, so '.' or '$' match only themselves. "*.jsp" matches
        // "a.jsp" but not "x/a.jsp".
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(sb.toString());
  }

  @Override
  public String toString() {
    return root.getPath();
  }
}
