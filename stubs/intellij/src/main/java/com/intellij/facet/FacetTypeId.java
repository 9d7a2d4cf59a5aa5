// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

public final class FacetTypeId<F extends Facet> {
    private final String debugName;
    public FacetTypeId(String debugName) { this.debugName = debugName; }
    @Override public String toString() { return debugName; }
}
