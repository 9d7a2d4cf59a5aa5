/*
 * Pairs the entry lines of a loaded configuration with the file stamp read before loading.
 */
package com.talnolio.xrebel;

import java.util.List;

public class LoadedConfig {
    public final List<String> lines;
    public final long lastModified;
    public LoadedConfig(List<String> lines, long lastModified) {
        super();
        this.lines = lines;
        this.lastModified = lastModified;
    }
}
