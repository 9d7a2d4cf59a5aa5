package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an SMAP and keeps only its stratum named "JSP". Any later "JSP" section replaces an
 * earlier one.
 */
public final class SmapParser {

  private static final Logger logger = LoggerFactory.getLogger("SMAP Parser");

  /**
   * The JSP stratum defined in this SMAP, or null if there is none.
   */
  public final Stratum stratum;

  private final String[] lines;

  private int cursor;

  public SmapParser(String[] lines) {
    this.lines = lines;
    // Line 0 is the "SMAP" header already checked by parse. The two nextLine calls below skip
    // lines 1 and 2, so scanning begins at line 3.
    this.cursor = 1;

    nextLine();
    nextLine();
    String line = nextLine();
    stratum = parseStratum(line);
  }

  private Stratum parseStratum(String line) {
    Stratum jspStratum = null;
    while (line != null) {
      if (line.startsWith("*S")) {
        try {
          Stratum s = parseStratumSection(line);
          if ("JSP".equals(s.name)) {
            jspStratum = s;
          }
        } catch (SmapParseException e) {
          logger.warn("Warning, error while reading SMAP sections", e);
        }
      }
      line = nextLine();
    }
    return jspStratum;
  }

  /**
   * Parses the given stratum section and all the lines in it.
   * 
   * @param stratumLine
   *          assumed to be a line of the form "*S stratumName".
   * @return the parsed stratum, never null.
   * @throws SmapParseException
   *           if the given line and the following lines don't create a valid stratum section.
   */
  private Stratum parseStratumSection(String stratumLine) throws SmapParseException {
    // Validate the line.
    String[] parts = stratumLine.split(" ", 2);
    if (parts.length != 2) {
      throw new SmapParseException("Invalid stratum section: " + stratumLine);
    }

    // Parse the file sections.
    Stratum stratum = new Stratum(parts[1]);
    String line = nextLine();
    // Reading stops at "*E" or at the end of input. Only "*F" lines start file parsing; any other
    // line is skipped.
    while (line != null && !line.equals("*E")) {
      if (line.startsWith("*F")) {
        List<SmapFileEntry> files = parseFileSections();
        if (files != null) {
          stratum.files.addAll(files);
        }
      }
      line = nextLine();
    }
    return stratum;
  }

  /**
   * Parses the file sections of the current stratum, which occur after the currently consumed line
   * "*F". Stops at the first line that is not part of a file section, without consuming it.
   * 
   * @return the parsed file sections, possibly empty. The {@link SmapFileEntry#filePath}
   *         property is populated for parsed files whenever this information is available.
   * @throws SmapParseException
   *           if the current line is malformed.
   */
  private List<SmapFileEntry> parseFileSections() throws SmapParseException {
    List<SmapFileEntry> files = new ArrayList<SmapFileEntry>();
    String line = peekLine();
    while (line != null) {
      if (line.startsWith("+")) {
        // Entry followed by a line with the file path.
        nextLine();
        String[] parts = line.split(" ", 2);
        if (parts.length != 2) {
          throw new SmapParseException("Invalid file section: " + line);
        }
        SmapFileEntry file = parseFileSection(parts[1]);
        file.filePath = nextLine();
        files.add(file);
      } else if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
        // Entry without a file path.
        nextLine();
        files.add(parseFileSection(line));
      } else {
        // Expect end of file sections.
        break;
      }

      // Set up for next iteration.
      line = peekLine();
    }

    return files;
  }

  /**
   * Parses a line of the format [0-9]+ [^\n]+.
   * 
   * @param line
   *          the line to be parsed.
   * @return the parsed file section, never null.
   * @throws SmapParseException
   *           if the given line is in invalid format.
   */
  private SmapFileEntry parseFileSection(String line) throws SmapParseException {
    String[] parts = line.split(" ", 2);
    if (parts.length != 2) {
      throw new SmapParseException("Invalid file section: " + line);
    }
    try {
      return new SmapFileEntry(Integer.parseInt(parts[0]), parts[1]);
    } catch (NumberFormatException e) {
      throw new SmapParseException("Invalid file section: " + line, e);
    }
  }

  /**
   * Returns the current line and then advances to the next one. Returns null if there are no lines
   * left.
   */
  public String nextLine() {
    return lines.length > cursor ? lines[cursor++] : null;
  }

  /**
   * Returns the current line without advancing to the next one.
   */
  public String peekLine() {
    return lines.length > cursor ? lines[cursor] : null;
  }

  /**
   * @return A parser for the given SMAP string, or null if it isn't valid.
   */
  public static SmapParser parse(String smap) {
    // Splitting on "\r\n" means input using bare "\n" arrives as a single line and is rejected by
    // the header check.
    String[] lines = StringUtils.split(smap, "\r\n");
    if (lines.length == 0 || !lines[0].equals("SMAP")) {
      return null;
    }

    return new SmapParser(lines);
  }

  /**
   * A "section" of an SMAP.
   */
  public final static class Stratum {

    public final String name;

    public final List<SmapFileEntry> files = new ArrayList<SmapFileEntry>();

    public Stratum(String name) {
      this.name = name;
    }

    /**
     * Finds the file entry whose name matches the given regular expression, ignoring case. If none
     * matches, returns the first entry, replaced by a later .jsp or .jspx entry when the first one
     * is a .jspf file.
     * 
     * @param fileNamePattern
     *          the regular expression to match file names on, may be null.
     * @return the matched file entry, or the fallback entry if no matches are found.
     */
    public SmapFileEntry findFile(String fileNamePattern) {
      SmapFileEntry file = null;
      for (SmapFileEntry f : files) {
        // Both sides are lowercased, so the pattern has to match the whole lowercased name.
        if (fileNamePattern != null
            && f.fileName.toLowerCase(Locale.ENGLISH).matches(fileNamePattern.toLowerCase(Locale.ENGLISH))) {
          return f;
        }

        if (file == null) {
          file = f;
        } else if (file.fileName.endsWith(".jspf") && (f.fileName.endsWith(".jsp") || f.fileName.endsWith(".jspx")))
          file = f;
      }

      // Null when the stratum has no files.
      return file;
    }

  }

  /**
   * A file entry of an SMAP.
   */
  public static final class SmapFileEntry {
    final int fileId;
    public final String fileName;
    public String filePath;

    public SmapFileEntry(int fileId, String fileName) {
      this.fileId = fileId;
      this.fileName = fileName;
    }
  }

}
