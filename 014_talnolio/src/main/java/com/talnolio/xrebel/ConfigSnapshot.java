/*
 * Immutable pair of active configuration lines and the file modification stamp they were read
 * under.
 */
package com.talnolio.xrebel;

import java.util.List;

public class ConfigSnapshot {

    public final List<String> lines;
    public final long lastModified;

    public ConfigSnapshot(List<String> lines, long lastModified) {
        this.lines = lines;
        this.lastModified = lastModified;
    }
}
