/*
 * Describes how a value changed between request executions: a kind plus, for changes only, a
 * numeric increase.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class Diff {

    /**
     * Keeps track of the differences between request executions.
     */
    public enum DiffType {
        changed, added, removed
    }

    /**
     * Shared instances for added and removed entries, which carry no increase; changed values get
     * a fresh instance from changed().
     */
    public static Diff ADDED = new Diff(DiffType.added, null);

    public static Diff REMOVED = new Diff(DiffType.removed, null);

    public final DiffType type;

    @Nullable
    public final Double increase;

    private Diff() {
        this.type = null;
        this.increase = null;
    }

    public Diff(DiffType type, Double increase) {
        this.type = type;
        this.increase = increase;
    }

    public static Diff changed(double increase) {
        return new Diff(DiffType.changed, increase);
    }
}
