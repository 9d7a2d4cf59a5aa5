// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

public interface ModifiableFacetModel {
    void addFacet(Facet facet);
    void removeFacet(Facet facet);
    void commit();
}
