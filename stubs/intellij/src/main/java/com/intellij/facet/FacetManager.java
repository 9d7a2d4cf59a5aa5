// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.util.messages.Topic;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The facets of one module; changes are told to FACETS_TOPIC on the module's project bus. */
public class FacetManager {
    public static final Topic<FacetManagerListener> FACETS_TOPIC = new Topic<>("facet changes", FacetManagerListener.class);
    private static final Map<Module, FacetManager> INSTANCES = new WeakHashMap<>();

    private final Module module;
    private final List<Facet> facets = new CopyOnWriteArrayList<>();

    protected FacetManager(Module module) { this.module = module; }

    public static synchronized FacetManager getInstance(Module module) {
        return INSTANCES.computeIfAbsent(module, FacetManager::new);
    }

    public Facet[] getAllFacets() { return facets.toArray(Facet.EMPTY_ARRAY); }

    @SuppressWarnings("unchecked")
    public <F extends Facet> F getFacetByType(FacetTypeId<F> typeId) {
        for (Facet f : facets) if (f.getTypeId().equals(typeId)) return (F) f;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <F extends Facet, C extends FacetConfiguration> F createFacet(FacetType<F, C> type, String name, Facet underlying) {
        return type.createFacet(module, name, type.createDefaultConfiguration(), underlying);
    }

    public void facetConfigurationChanged(Facet facet) { publisher().facetConfigurationChanged(facet); }

    private FacetManagerListener publisher() { return module.getProject().getMessageBus().syncPublisher(FACETS_TOPIC); }

    public ModifiableFacetModel createModifiableModel() {
        return new ModifiableFacetModel() {
            private final List<Facet> added = new ArrayList<>();
            private final List<Facet> removed = new ArrayList<>();
            @Override public void addFacet(Facet facet) { added.add(facet); }
            @Override public void removeFacet(Facet facet) { removed.add(facet); }
            @Override public void commit() {
                for (Facet f : removed) {
                    publisher().beforeFacetRemoved(f);
                    facets.remove(f);
                    f.dispose();
                    publisher().facetRemoved(f);
                }
                for (Facet f : added) {
                    publisher().beforeFacetAdded(f);
                    facets.add(f);
                    f.initFacet();
                    publisher().facetAdded(f);
                }
            }
        };
    }
}
