/*
 * Holds configuration lines and a version number, and reads and writes them as UTF-8 text with a
 * "# File version N" header kept apart from the lines. read strips the header and parses its
 * number, and write puts it back first, so the two round-trip. mergeWith applies a newer versioned
 * file as a patch of added and removed lines, and the entry accessors pick out the non-comment,
 * non-blank lines.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ConfigFile {
    private static Logger log = LoggerFactory.getLogger("Configuration");

    final List<String> lines;
    final int version;

    public ConfigFile(List<String> lines, int version) {
        this.lines = lines;
        this.version = version;
    }

    /**
     * Starts from this file's lines in order, then applies the other file line by line: "+x" adds
     * x, "-x" removes the exact string x, any other entry line is added, and comments and blanks
     * are dropped. New lines go to the end, duplicates collapse, and the result takes the other
     * file's version. E.g. [a, b] merged with [-a, +c, b] gives [b, c].
     */
    public ConfigFile mergeWith(ConfigFile other) {
        LinkedHashSet<String> result = new LinkedHashSet<String>(); 
        result.addAll(this.lines);
        
        for (String line: other.lines) {
            if (line.startsWith("+")) {
                result.add(line.substring(1));
            } else if (line.startsWith("-")) {
                result.remove(line.substring(1));
            } else if (isEntry(line)) {
                result.add(line);
            }
        }

        return new ConfigFile(new ArrayList<String>(result), other.version);
    }

    /**
     * @param forcedVersion if not null, used as the version instead of the one
     * read from the version header of the input.
     */
    public static ConfigFile read(InputStream inputStream, Integer forcedVersion) throws IOException {
        try {
            List<String> currentConfigLines = StreamUtils.readLines(inputStream, "UTF-8");
    
            // Remove the version header line
            String versionLine = null;
            // Every header line is removed, and when there are several, the last one's number
            // wins.
            Iterator<String> it = currentConfigLines.iterator();
            while (it.hasNext()) {
                String line = it.next();
                if (line.startsWith("# File version ")) {
                    versionLine = line.substring("# File version ".length());
                    it.remove();
                }
            }
            
            int currentVersion;
            // A forced version takes priority over the header; otherwise a missing header, or one
            // that fails to parse, gives -1.
            if (forcedVersion != null)
                currentVersion = forcedVersion;
            else {
                try {
                    currentVersion = versionLine != null ? Integer.parseInt(versionLine.trim()) : -1;
                } catch (Exception e) {
                    log.error("Failed to read version from file: " + e);
                    currentVersion = -1;
                }
            }
            
            return new ConfigFile(currentConfigLines, currentVersion);

        } finally {
            // The stream is closed here whether reading succeeds or throws, so the caller gives up
            // ownership of it.
            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes config lines plus version number to output stream.
     * @param out output stream
     * @throws IOException
     */
    public void write(OutputStream out) throws IOException {
        ArrayList<String> newConfigLines = new ArrayList<String>(this.lines.size() + 1);
        newConfigLines.add("# File version " + this.version);
        newConfigLines.addAll(this.lines);
        
        try {
            StreamUtils.writeLines(newConfigLines, "\n", out, "UTF-8");
        } finally {
            // Closes the stream even when writing fails; callers must not reuse it.
            StreamUtils.closeQuietly(out);
        }        
    }
    
    /**
     * Lines are returned untrimmed, unlike getTrimmedEntries.
     */
    public List<String> getEntries() {
        List<String> entries = new ArrayList<String>(this.lines.size());
        for (String line : this.lines) {
            if (isEntry(line))
                entries.add(line);
        }
        return entries;
    }
    
    /**
     * A line is an entry when, after trimming, it is non-empty and does not start with "#", so the
     * version header is never an entry.
     */
    public boolean isEntry(String line) {
        String trimmed = line.trim();
        return !trimmed.startsWith("#") && trimmed.length() > 0; 
    }
    
    /**
     * Returns the entry lines, trimmed.
     */
    public List<String> getTrimmedEntries() {
        List<String> out = new ArrayList<String>();
        for (String line : this.lines) {
            if (isEntry(line)) {
                out.add(line.trim());
            }
        }
        return out;
    }
}
