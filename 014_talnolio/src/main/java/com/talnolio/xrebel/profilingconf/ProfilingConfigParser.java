/*
 * Parses a profilingConfig XML document into a ProfilingConfigDocument holding class and method
 * entry points, name patterns, two whitelists, warnings and counters. The constructor parses the
 * whole input and checks the root element. parse then walks the root's children in order and fills
 * the fields as it goes. Each entryPoint passes through parseNameOptions, which validates name
 * templates with NameTemplateValidator and records failures as warnings rather than errors.
 * Structural problems throw XmlConfigException, which parse raises without a throws clause, so it
 * is unchecked.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.XmlConfigException;
import com.talnolio.xrebel.bundled.nanoxml.XMLElement;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ProfilingConfigParser {

  private final XMLElement reader;
  private final List<ProfilingConfigDocument.EntryPointDef> entryPoints = new ArrayList<ProfilingConfigDocument.EntryPointDef>();
  private final List<ProfilingConfigDocument.MethodEntryDef> methodEntries = new ArrayList<ProfilingConfigDocument.MethodEntryDef>();
  private final List<String> tracingWhitelist = new ArrayList<String>();
  private final List<String> entryPointWhitelist = new ArrayList<String>();
  private final List<EntryPointPattern> entryPointPatterns = new ArrayList<EntryPointPattern>();
  private final List<String> warnings = new ArrayList<String>();
  private int entryPointCount;
  private int setNameCount;
  private int appendNameCount;

  public ProfilingConfigParser(Reader reader) throws XmlConfigException, IOException {
    this.reader = new XMLElement(new Hashtable(), false, false);
    this.reader.parse(reader);
    // A root element with any other name fails here, so parse only ever sees a profilingConfig
    // root.
    if (!"profilingConfig".equals(this.reader.getName())) {
      throw new XmlConfigException(this.reader.getName(), this.reader.getLineNumber(), "Element named profilingConfig expected.");
    }
  }

  /**
   * The lists and counters are parser fields, so each call appends to them again; a second call
   * would duplicate every entry and double the counts.
   */
  public ProfilingConfigDocument parse() {
    for (XMLElement element : (Vector<XMLElement>) reader.getChildren()) {
      if ("entryPoint".equals(element.getName())) {
        parseEntryPoint(element);
      } else if ("tracingWhitelist".equals(element.getName())) {
        readWhitelist(element, tracingWhitelist);
      } else if ("entryPointWhitelist".equals(element.getName())) {
        readWhitelist(element, entryPointWhitelist);
      } else {
        // Any other child element, including a misspelled one, aborts the whole parse.
        throw new XmlConfigException(element.getName(), element.getLineNumber(), "Element named entryPoint, entryPointWhitelist or tracingWhitelist expected.");
      }
    }
    return new ProfilingConfigDocument(entryPoints, methodEntries, entryPointPatterns, tracingWhitelist, entryPointWhitelist, warnings, new EntryPointCounters(entryPointCount, setNameCount, appendNameCount));
  }

  private void parseEntryPoint(XMLElement element) {
    entryPointCount++;
    String className = (String) element.getAttribute("class");
    String pattern = (String) element.getAttribute("pattern");
    // When both attributes are given, class wins and pattern is ignored.
    if (className != null) {
      addClassEntry(element, className);
    } else if (pattern != null) {
      addPatternEntry(element, pattern);
    } else {
      throw new XmlConfigException(element.getName(), element.getLineNumber(), "Either the class or the pattern attribute must be defined.");
    }
  }

  private void addClassEntry(XMLElement element, String className) {
    requireNonEmpty(element, "class", className);
    String method = (String) element.getAttribute("method");
    // A missing method attribute passes this check and makes the entry class-wide, while a blank
    // one throws.
    requireNonEmpty(element, "method", method);
    Optional<EntryPointName> name = parseNameOptions(element);
    if (method != null) {
      methodEntries.add(new ProfilingConfigDocument.MethodEntryDef(className, method, name));
    } else {
      entryPoints.add(new ProfilingConfigDocument.EntryPointDef(className, name));
    }
  }

  private void addPatternEntry(XMLElement element, String pattern) {
    requireNonEmpty(element, "pattern", pattern);
    Optional<EntryPointName> name = parseNameOptions(element);
    // A pattern needs a name. A pattern whose templates all fail validation also lands here, after
    // its warnings were added.
    if (name.isPresent()) {
      entryPointPatterns.add(new EntryPointPattern(pattern, name.get()));
    } else {
      throw new XmlConfigException(element.getName(), element.getLineNumber(),
          "Either setName or appendToName must be defined when using entry point patterns.");
    }
  }

  private void readWhitelist(XMLElement e, List<String> list) {
    String content = e.getText();
    if (content != null) {
      try {
        // Each non-blank line is trimmed and kept, so the text "\n  com.a\n\n com.b \n" gives
        // [com.a, com.b].
        for (String line : IOUtils.readLines(new StringReader(content))) {
          line = line.trim();
          if (!line.isEmpty()) {
            list.add(line);
          }
        }
      } catch (UncheckedIOException ex) {
        throw new XmlConfigException(e.getName(), e.getLineNumber(), "Error parsing whitelist content");
      }
    }
  }

  private Optional<EntryPointName> parseNameOptions(XMLElement e) {
    // Both attributes are validated before either is chosen, so an invalid one adds warnings even
    // when the other one wins.
    String setName = checkNameTemplate(e, "setName", (String) e.getAttribute("setName"));
    String appendToName = checkNameTemplate(e, "appendToName", (String) e.getAttribute("appendToName"));

    // setName wins over appendToName. If setName fails validation it counts as absent and a valid
    // appendToName is used instead. Only the chosen option is counted.
    if (setName != null) {
      setNameCount++;
      return Optional.of(new EntryPointName(StringUtils.strip(setName), true));
    }
    if (appendToName != null) {
      appendNameCount++;
      // Only trailing whitespace is stripped, so a leading space in appendToName survives, while
      // setName is stripped at both ends.
      return Optional.of(new EntryPointName(StringUtils.stripEnd(appendToName, null), false));
    }
    return Optional.absent();
  }

  private String checkNameTemplate(XMLElement element, String attribute, String nameTemplate) throws XmlConfigException {
    // A blank value throws, and null means the attribute was absent and is passed back as null.
    requireNonEmpty(element, attribute, nameTemplate);
    if (nameTemplate != null) {
      List<String> validationErrors = NameTemplateValidator.validate(nameTemplate);
      // Adds one warning per validation error, then drops the template by returning null, the same
      // result as an absent attribute.
      if (!validationErrors.isEmpty()) {
        for (String error : validationErrors) {
          warnings.add("Error in name template in attribute '" + attribute + "' of '" + element.getName() + "' in profiling-config.xml: " + error);
        }
        return null;
      }
    }

    return nameTemplate;
  }

  private void requireNonEmpty(XMLElement e, String attribute, String v) throws XmlConfigException {
    // Null is allowed; only a present value that is empty after stripping whitespace, such as "
    // ", is rejected.
    if (v != null && StringUtils.isEmpty(StringUtils.strip(v))) {
      throw new XmlConfigException(e.getName(), e.getLineNumber(), "If the " + attribute + " attribute is defined, it must be non-empty.");
    }
  }

}
