/*
 * Final profiling configuration read by the rest of the agent: a status, per-class entries keyed
 * by class name, ignore lists, pattern rules, a warning count and entry point limits.
 */
package com.talnolio.xrebel.profilingconf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProfilingConfig {

    /**
     * Shared instances for the failed and absent cases; their collections come from
     * Collections.empty*, so they cannot be modified, and all limits are zero.
     */
    public static final ProfilingConfig BAD_INSTANCE = new ProfilingConfig(ConfigStatus.BAD_CONFIG, Collections.<String, ClassProfilingConfig> emptyMap(), Collections.<String> emptyList(), Collections
            .<String> emptyList(), Collections.<EntryPointPattern> emptyList(), 0, new EntryPointCounts(0, 0, 0));
    public static final ProfilingConfig NO_INSTANCE = new ProfilingConfig(ConfigStatus.NO_CONFIG, Collections.<String, ClassProfilingConfig> emptyMap(), Collections.<String> emptyList(), Collections
            .<String> emptyList(), Collections.<EntryPointPattern> emptyList(), 0, new EntryPointCounts(0, 0, 0));

    public final ConfigStatus status;

    /**
     * Map from class name to profiling configuration for that class
     */
    public final Map<String, ClassProfilingConfig> classEntries;
    public final List<String> ignoredNames;
    public final List<String> ignoredPatterns;
    public final List<EntryPointPattern> rules;
    /**
     * Count of warnings issued during config loading
     */
    public final int warningCount;
    /**
     * Limit counts; the two shared instances use zero for each.
     */
    public final EntryPointCounts limits;

    public ProfilingConfig(ConfigStatus status, Map<String, ClassProfilingConfig> classEntries, List<String> ignoredNames, List<String> ignoredPatterns, List<EntryPointPattern> rules,
            int warningCount, EntryPointCounts limits) {
        this.status = status;
        this.classEntries = classEntries;
        this.ignoredNames = ignoredNames;
        this.ignoredPatterns = ignoredPatterns;
        this.rules = rules;
        this.warningCount = warningCount;
        this.limits = limits;
    }

}
