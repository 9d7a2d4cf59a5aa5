/*
 * Parses an XML profiling configuration into a ParsedConfig. The constructor parses the whole
 * reader and requires the root element to be profilingConfig; buildConfig then walks its children
 * in document order. Each entryPoint child becomes a class, method or pattern entry, and each
 * whitelist child adds its trimmed, non-blank lines. Results accumulate in instance lists and
 * counters, so calling buildConfig again re-adds every entry to the same lists. Blank attributes
 * throw, while name templates with variable errors only add warnings and are treated as absent.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.nanoxml.XMLElement;
import com.talnolio.xrebel.bundled.nanoxml.XMLParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ProfilingConfigReader {

  private final XMLElement root;

  private final List<ParsedConfig.ClassEntry> classEntryPoints = new ArrayList<ParsedConfig.ClassEntry>();

  private final List<ParsedConfig.MethodEntry> methodEntryPoints = new ArrayList<ParsedConfig.MethodEntry>();

  private final List<String> tracingWhitelist = new ArrayList<String>();

  private final List<String> entryPointWhitelist = new ArrayList<String>();

  private final List<EntryPointPattern> entryPointPatterns = new ArrayList<EntryPointPattern>();

  private final List<String> warnings = new ArrayList<String>();

  /**
   * Counts every entryPoint element read, including ones whose name template was rejected with a
   * warning.
   */
  private int entryPointCount;

  /**
   * Counts only accepted setName templates; an element with both name attributes counts here, not
   * in appendToNameCount.
   */
  private int setNameCount;

  /**
   * Incremented only when appendToName is valid and setName is absent or was rejected.
   */
  private int appendToNameCount;

  public ProfilingConfigReader(Reader r) throws XMLParseException, IOException {
    root = new XMLElement(new Hashtable(), false, false);
    root.parseFromReader(r);

    // The root name match is case-sensitive, so a root named ProfilingConfig is rejected.
    if (!"profilingConfig".equals(root.getName()))
      throw new XMLParseException(root.getName(), root.getLineNr(), "Element named profilingConfig expected.");

  }

  public ParsedConfig buildConfig() {
    for (XMLElement e: (Vector<XMLElement>) root.getChildren()) {
      if ("entryPoint".equals(e.getName())) {
        readEntryPoint(e);
      } else if ("tracingWhitelist".equals(e.getName())) {
        readWhitelist(e, tracingWhitelist);
      } else if ("entryPointWhitelist".equals(e.getName())) {
        readWhitelist(e, entryPointWhitelist);
      } else {
        // buildConfig declares no throws clause, so XMLParseException is unchecked; it propagates
        // and no ParsedConfig is returned.
        throw new XMLParseException(e.getName(), e.getLineNr(), "Element named entryPoint, entryPointWhitelist or tracingWhitelist expected.");
      }
    }
    return new ParsedConfig(classEntryPoints, methodEntryPoints, entryPointPatterns, tracingWhitelist, entryPointWhitelist, warnings, new EntryPointCounts(entryPointCount, setNameCount, appendToNameCount));
  }

  private void readEntryPoint(XMLElement e) {
    entryPointCount++;
    String cls = (String) e.getAttribute("class");
    String pattern = (String) e.getAttribute("pattern");
    // When both class and pattern are present, class wins and pattern is ignored.
    if (cls != null) {
      addClassEntryPoint(e, cls);
    } else if (pattern != null) {
      addPatternEntryPoint(e, pattern);
    } else {
      throw new XMLParseException(e.getName(), e.getLineNr(), "Either the class or the pattern attribute must be defined.");
    }
  }

  private void addClassEntryPoint(XMLElement e, String cls) {
    checkNonEmptyAttribute(e, "class", cls);
    String method = (String) e.getAttribute("method");
    checkNonEmptyAttribute(e, "method", method);

    Optional<EntryPointName> entryPointName = readEntryPointName(e);

    // For example, class="a.B" method="run" gives a MethodEntry, and class="a.B" alone gives a
    // ClassEntry; the name may be absent in both.
    if (method != null) {
      methodEntryPoints.add(new ParsedConfig.MethodEntry(cls, method, entryPointName));
    } else {
      classEntryPoints.add(new ParsedConfig.ClassEntry(cls, entryPointName));
    }
  }

  private void addPatternEntryPoint(XMLElement e, String pattern) {
    checkNonEmptyAttribute(e, "pattern", pattern);

    Optional<EntryPointName> entryPointName = readEntryPointName(e);

    // A template that validation rejected comes back absent, so a pattern whose only name has
    // variable errors throws here even though validation itself only warned.
    if (entryPointName.isPresent()) {
      entryPointPatterns.add(new EntryPointPattern(pattern, entryPointName.get()));
    } else {
      throw new XMLParseException(e.getName(), e.getLineNr(), "Either setName or appendToName must be defined when using entry point patterns.");
    }
  }

  /**
   * Null content adds nothing; several elements of the same kind append to one list, and content "
   * a.b \n\n c " adds "a.b" and "c".
   */
  private void readWhitelist(XMLElement e, List<String> whitelist) {
    String content = e.getContent();
    if (content != null) {
      try {
        for (String line: IOUtils.readLines(new StringReader(content))) {
          line = line.trim();
          if (!line.isEmpty()) {
            whitelist.add(line);
          }
        }
      } catch (UncheckedIOException exc) {
        // Reading from a StringReader should not fail; the bundled commons-io reports it unchecked.
        throw new XMLParseException(e.getName(), e.getLineNr(), "Error parsing whitelist content");
      }
    }
  }

  private Optional<EntryPointName> readEntryPointName(XMLElement e) {
    // Both attributes are validated before one is chosen, so warnings are recorded for
    // appendToName even when setName wins.
    String setName = (String) e.getAttribute("setName");
    setName = validateNameTemplate(e, "setName", setName);
    String appendToName = (String) e.getAttribute("appendToName");
    appendToName = validateNameTemplate(e, "appendToName", appendToName);

    if (setName != null) {
      setNameCount++;
      return Optional.of(new EntryPointName(StringUtils.strip(setName), true));
    } else if (appendToName != null) {
      appendToNameCount++;
      // Only trailing whitespace is stripped here, so " x " becomes " x", while setName strips
      // both ends; the flag is true for setName, false for appendToName.
      return Optional.of(new EntryPointName(StringUtils.stripEnd(appendToName, null), false));
    } else {
      return Optional.absent();
    }
  }

  private String validateNameTemplate(XMLElement e, String key, String template) throws XMLParseException {
    checkNonEmptyAttribute(e, key, template);

    // A null template passes through unchanged; a blank one has already thrown above.
    if (template != null) {
      List<String> variableErrors = VariableValidator.extractVariables(template);
      if (!variableErrors.isEmpty()) {
        for (String errorMsg: variableErrors) {
          warnings.add("Error in name template in attribute '" + key + "' of '" + e.getName() + "' in profiling-config.xml: " + errorMsg);
        }
        // Returning null after recording one warning per error makes the caller treat the template
        // as absent.
        return null;
      }
    }
    return template;
  }

  private void checkNonEmptyAttribute(XMLElement e, String attribute, String value) throws XMLParseException {
    // A null value is allowed, but a whitespace-only value such as "  " strips to empty and
    // throws.
    if (value != null && StringUtils.isEmpty(StringUtils.strip(value))) {
      throw new XMLParseException(e.getName(), e.getLineNr(), "If the " + attribute + " attribute is defined, it must be non-empty.");
    }
  }

}
