package com.talnolio.xrebel.profilingconf;

/**
 * How many entry points the profiling configuration declares, and how many of them set or append
 * to the request name.
 */
public class EntryPointCounts {

    public final int entryPoints;
    /**
     * This count and appendToName are each a subset of entryPoints, so neither exceeds it.
     */
    public final int setName;
    public final int appendToName;

    public EntryPointCounts(int entryPoints, int setName, int appendToName) {
        this.entryPoints = entryPoints;
        this.setName = setName;
        this.appendToName = appendToName;
    }
}
