package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/*
  Files should start with "# File version $version" line, with version being an integer.
  Empty lines are allowed, as well as lines starting with "#" constituting a commented line.
  An update file can add new lines to the existing file (by adding a "+" prefix), or remove existing lines from it (by adding "-" prefix).
  When a merged file is written, a comment line with the version of the file is added.

  All methods avoid modifying the contents of the class's instance.
*/
public class ConfigurationFile {

    private static Logger log = LoggerFactory.getLogger("Configuration");

    final List<String> lines;
    final int version;

    public ConfigurationFile(List<String> lines, int version) {
        this.lines = lines;
        this.version = version;
    }

    /**
     * Result keeps this file's lines in order and drops duplicates, since lines live in a
     * LinkedHashSet; version comes from the update.
     */
    public ConfigurationFile merge(ConfigurationFile other) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.addAll(this.lines);

        for (String line : other.lines) {
            // Prefixed lines are applied as-is, so blank or comment lines after "+" are still
            // added.
            if (line.startsWith("+")) {
                // line is to be added
                result.add(line.substring(1));

            } else if (line.startsWith("-")) {
                // line is to be removed
                result.remove(line.substring(1));

            } else {
                // line is to be added, unless it's blank or a comment
                if (isContentLine(line)) {
                    result.add(line);
                }
            }
        }

        return new ConfigurationFile(new ArrayList<>(result), other.version);
    }

    /**
     * An explicit version overrides the header; a missing or unparseable header yields -1. Header
     * lines are stripped from the lines kept, and the stream is always closed.
     */
    public static ConfigurationFile read(InputStream inputStream, Integer version) throws IOException {
        String versionFileLine = null;
        List<String> finalLines;

        try {
            List<String> lines = IOUtils.readLines(inputStream, "UTF-8");

            for (Iterator<String> iterator = lines.iterator(); iterator.hasNext(); ) {
                String line = iterator.next();
                if (line.startsWith("# File version ")) {
                    versionFileLine = line.substring("# File version ".length());
                    iterator.remove();
                }
            }
            finalLines = lines;

        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        int fileVersion;
        if (version != null) {
            fileVersion = version;

        } else {
            try {
                fileVersion = versionFileLine != null ? Integer.parseInt(versionFileLine.trim()) : -1;
            } catch (Exception e) {
                log.error("Failed to read version from file: " + e);
                fileVersion = -1;
            }
        }

        return new ConfigurationFile(finalLines, fileVersion);
    }

    /**
     * Writes the header first so read() recovers the version; closes the stream.
     */
    public void write(OutputStream outputStream) throws IOException {
        List<String> finalLines = new ArrayList<>(lines.size() + 1);
        finalLines.add("# File version " + version);
        finalLines.addAll(lines);

        try {
            IOUtils.writeLines(finalLines, "\n", outputStream, "UTF-8");
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    public List<String> getActiveLines() {
        List<String> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            if (isContentLine(line)) {
                result.add(line);
            }
        }
        return result;
    }

    public boolean isContentLine(String line) {
        String trimmedLine = line.trim();
        return !trimmedLine.startsWith("#") && trimmedLine.length() > 0;
    }

    public List<String> getTrimmedLines() {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (isContentLine(line)) {
                result.add(line.trim());
            }
        }

        return result;
    }
}
