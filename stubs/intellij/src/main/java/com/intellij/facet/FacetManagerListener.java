// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import java.util.EventListener;

public interface FacetManagerListener extends EventListener {
    default void beforeFacetAdded(Facet facet) {}
    default void facetAdded(Facet facet) {}
    default void beforeFacetRemoved(Facet facet) {}
    default void facetRemoved(Facet facet) {}
    default void beforeFacetRenamed(Facet facet) {}
    default void facetRenamed(Facet facet, String oldName) {}
    default void facetConfigurationChanged(Facet facet) {}
}
