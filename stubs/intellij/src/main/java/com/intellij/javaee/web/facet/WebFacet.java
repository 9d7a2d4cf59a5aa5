// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.javaee.web.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.javaee.web.WebRoot;
import com.intellij.openapi.module.Module;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WebFacet extends Facet<FacetConfiguration> {
    private final List<WebRoot> webRoots = new ArrayList<>();

    public WebFacet(FacetType facetType, Module module, String name, FacetConfiguration configuration) { super(facetType, module, name, configuration, null); }

    public static Collection<WebFacet> getInstances(Module module) {
        List<WebFacet> result = new ArrayList<>();
        for (Facet f : FacetManager.getInstance(module).getAllFacets()) if (f instanceof WebFacet) result.add((WebFacet) f);
        return result;
    }

    /**
     * Ignores includeParents, and nothing adds to this list, so it stays empty.
     */
    public List<WebRoot> getWebRoots(boolean includeParents) { return webRoots; }
}
