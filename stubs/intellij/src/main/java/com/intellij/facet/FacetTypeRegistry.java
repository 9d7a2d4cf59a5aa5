// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import com.intellij.openapi.extensions.ExtensionPointName;

/** Facet types that the plug-in descriptors register (facetType), created on first request. */
public class FacetTypeRegistry {
    private static final FacetTypeRegistry INSTANCE = new FacetTypeRegistry();
    private static final ExtensionPointName<FacetType<?, ?>> FACET_TYPE_EP = new ExtensionPointName<>("com.intellij.facetType");

    public static FacetTypeRegistry getInstance() { return INSTANCE; }

    public FacetType<?, ?>[] getFacetTypes() { return FACET_TYPE_EP.getExtensionList().toArray(new FacetType<?, ?>[0]); }

    @SuppressWarnings("unchecked")
    public <F extends Facet<C>, C extends FacetConfiguration> FacetType<F, C> findFacetType(FacetTypeId<F> typeId) {
        for (FacetType<?, ?> t : FACET_TYPE_EP.getExtensionList()) if (t.getId() == typeId || t.getId().equals(typeId)) return (FacetType<F, C>) t;
        return null;
    }

    public FacetType<?, ?> findFacetType(String id) {
        for (FacetType<?, ?> t : FACET_TYPE_EP.getExtensionList()) if (t.getStringId().equals(id)) return t;
        return null;
    }
}
