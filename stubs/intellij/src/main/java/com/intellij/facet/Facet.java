// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;

public class Facet<C extends FacetConfiguration> implements Disposable {
    public static final Facet[] EMPTY_ARRAY = new Facet[0];
    private final FacetType myFacetType;
    private final Module myModule;
    private final C myConfiguration;
    private final Facet myUnderlyingFacet;
    private String myName;
    private boolean isDisposed;

    public Facet(FacetType facetType, Module module, String name, C configuration, Facet underlyingFacet) {
        myFacetType = facetType;
        myModule = module;
        myName = name;
        myConfiguration = configuration;
        myUnderlyingFacet = underlyingFacet;
    }

    public final FacetType getType() { return myFacetType; }
    public final FacetTypeId getTypeId() { return myFacetType.getId(); }
    public final Module getModule() { return myModule; }
    public final C getConfiguration() { return myConfiguration; }
    public final Facet getUnderlyingFacet() { return myUnderlyingFacet; }
    public final String getName() { return myName; }
    public final void setName(String name) { myName = name; }
    public final boolean isDisposed() { return isDisposed; }
    public void initFacet() {}
    public void disposeFacet() {}
    @Override public final void dispose() {
        isDisposed = true;
        disposeFacet();
    }
    @Override public String toString() { return getName() + " (" + getModule().getName() + ")"; }
}
