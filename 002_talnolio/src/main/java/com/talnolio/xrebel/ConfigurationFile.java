/*
 * Holds the lines of a configuration text file and a version number that is stored in the file as
 * a "# File version " header line. read strips the header and parses the version, and write puts
 * the header back as the first line. merge treats another file's lines as a diff and applies them
 * to this one. getActiveLines and getTrimmedLines drop comments and blank lines.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ConfigurationFile {

  private static Logger LOG = LoggerFactory.getLogger("Configuration");

  /**
   * Lines in file order without the version header; comment and blank lines are kept.
   */
  final List<String> entries;
  /**
   * -1 when the header is missing or cannot be parsed.
   */
  final int version;

  public ConfigurationFile(List<String> entries, int version) {
    this.entries = entries;
    this.version = version;
  }


  // takes the diff and returns union
  public ConfigurationFile merge(ConfigurationFile other) {
    // Keeps first-seen order and drops duplicates. For example, entries [a, b] merged with [+c,
    // -a, b, #x] gives {a, b}, then {a, b, c}, then {b, c}; the b is already present and #x is
    // skipped, so the result is [b, c].
    LinkedHashSet<String> lines = new LinkedHashSet<String>();
    lines.addAll(entries);
    for (String str : other.entries) {
      if (str.startsWith("+")) {
        lines.add(str.substring(1));
      } else if (str.startsWith("-")) {
        lines.remove(str.substring(1));
      } else if (isEntry(str)) {
        lines.add(str); // no prefix => added
      }
    }
    // The merged file takes the other file's version.
    return new ConfigurationFile(new ArrayList<String>(lines), other.version);
  }

  public static ConfigurationFile read(InputStream is, Integer overridenVersion) throws IOException {
    try {
      List<String> entries = StreamUtils.readLines(is, "UTF-8");
      String versionString = null;
      // Every header line is removed; if there are several, the value of the last one wins.
      for (Iterator<String> i = entries.iterator(); i.hasNext();) {
        String line = i.next();
        if (line.startsWith("# File version ")) {
          versionString = line.substring("# File version ".length());
          i.remove();
        }
      }
      int version;
      // parse the version from the file unless it is overridden
      if (overridenVersion != null) version = overridenVersion;
      else {
        try {
          // For example, "# File version 3 " leaves "3 ", which is trimmed and parsed to 3; a
          // non-numeric value is logged and gives -1.
          version = versionString != null ? Integer.parseInt(versionString.trim()) : -1;
        } catch (Exception ex) {
          LOG.error("Failed to read version from file: " + ex);
          version = -1;
        }
      }
      return new ConfigurationFile(entries, version);
    } finally {
      // The caller's stream is closed even when reading fails.
      StreamUtils.close(is);
    }
  }

  public void write(OutputStream os) throws IOException {
    // One extra slot for the header line.
    List<String> lines = new ArrayList<String>(entries.size() + 1);
    lines.add("# File version " + version);
    lines.addAll(entries);
    try {
      StreamUtils.writeLines(lines, "\n", os, "UTF-8");
    } finally {
      // The stream passed in is closed here, even on failure.
      StreamUtils.close(os);
    }
  }

  public List<String> getActiveLines() {
    List<String> lines = new ArrayList<String>(entries.size());
    for (String line : entries) {
      // Original whitespace is kept here, unlike getTrimmedLines.
      if (isEntry(line)) lines.add(line);
    }
    return lines;
  }

  public boolean isEntry(String line) {
    // Trimming first means indented "#" lines and lines of only whitespace are not entries.
    line = line.trim();
    return !line.startsWith("#") && line.length() > 0;
  }

  public List<String> getTrimmedLines() {
    List<String> lines = new ArrayList<String>();
    for (String line : entries) {
      if (isEntry(line)) lines.add(line.trim());
    }
    return lines;
  }
}
