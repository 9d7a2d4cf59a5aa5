// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Facet types that plugin.xml registers (facetType); the stand-in host registers them here. */
public class FacetTypeRegistry {
    private static final FacetTypeRegistry INSTANCE = new FacetTypeRegistry();
    private final List<FacetType<?, ?>> types = new CopyOnWriteArrayList<>();

    public static FacetTypeRegistry getInstance() { return INSTANCE; }

    public FacetType<?, ?>[] getFacetTypes() { return types.toArray(new FacetType<?, ?>[0]); }

    @SuppressWarnings("unchecked")
    public <F extends Facet<C>, C extends FacetConfiguration> FacetType<F, C> findFacetType(FacetTypeId<F> typeId) {
        for (FacetType<?, ?> t : types) if (t.getId() == typeId || t.getId().equals(typeId)) return (FacetType<F, C>) t;
        return null;
    }

    public FacetType<?, ?> findFacetType(String id) {
        for (FacetType<?, ?> t : types) if (t.getStringId().equals(id)) return t;
        return null;
    }

    public void registerFacetType(FacetType<?, ?> type) { types.add(type); }
}
