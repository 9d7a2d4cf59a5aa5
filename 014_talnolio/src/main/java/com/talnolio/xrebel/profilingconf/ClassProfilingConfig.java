/*
 * Holds one class's profiling entries: a mutable map from member name to optional entry point,
 * plus a separate, replaceable default entry.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.HashMap;
import java.util.Map;

public class ClassProfilingConfig {
    public final Map<String, OptionalEntryPointName> entries = new HashMap<String, OptionalEntryPointName>(0);
    private volatile NamePatternMatchMap<OptionalEntryPointName> patternMap = null;
    /**
     * Default is in its own structure to allow for replacements while keeping the method name map as is
     */
    public Optional<OptionalEntryPointName> defaultEntry;

    public ClassProfilingConfig(Optional<OptionalEntryPointName> defaultEntry) {
        this.defaultEntry = defaultEntry;
    }

    /**
     * The pattern map is built from entries on the first call and then reused, so entries should
     * be filled before the first call; synchronization means concurrent first callers share one
     * instance.
     */
    public synchronized NamePatternMatchMap<OptionalEntryPointName> getPatternMap() {
        if(patternMap == null) {
            patternMap = new NamePatternMatchMap<OptionalEntryPointName>(entries);
        }
        return patternMap;
    }
}
