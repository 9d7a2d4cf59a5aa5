/*
 * Holds per-method figures (a flag, a size and a call count) in a map keyed by name. getOrCreate
 * returns the existing entry or inserts a new one with false and zeros, so repeated visits under
 * one name update the same object.
 */
package com.talnolio.xrebel;

import java.util.Map;

public class MethodStats {
    private boolean flagged;
    private int size;
    private int callCount;

    public boolean getFlagged() {
        return flagged;
    }

    /**
     * The setters are package-private, so only code in this package can change the values.
     */
    void setFlagged(boolean f) {
        this.flagged = f;
    }

    public int getSize() {
        return size;
    }

    void setSize(int i) {
        this.size = i;
    }

    public int getCallCount() {
        return callCount;
    }

    void setCallCount(int i) {
        this.callCount = i;
    }

    static MethodStats getOrCreate(String name, Map<String, MethodStats> table) {
        MethodStats ms = table.get(name);
        if (ms == null) {
            ms = new MethodStats();
            table.put(name, ms);
        }
        return ms;
    }
}
