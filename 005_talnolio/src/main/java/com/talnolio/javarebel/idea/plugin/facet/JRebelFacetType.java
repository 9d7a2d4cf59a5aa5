/*
 * Registers the JRebel facet type under JRebelFacet.ID with the id and presentable name "JRebel".
 * It builds default configurations and facets for the platform and offers the facet for any module
 * type. Creating the type also runs the plugin's startup initialization.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPluginStartup;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacetType extends FacetType<JRebelFacet, JRebelFacetConfiguration> {
    private JRebelFacetType() {
        super(JRebelFacet.ID, "JRebel", "JRebel");

        // Plugin startup runs as part of building the facet type, once for each instance
        // constructed.
        JRebelIdeaPluginStartup.init();
    }

    @Override
    @NotNull
    public JRebelFacetConfiguration createDefaultConfiguration() {
        return new JRebelFacetConfiguration();
    }

    @Override
    @NotNull
    public JRebelFacet createFacet(@NotNull Module module, String name, @NotNull JRebelFacetConfiguration configuration, @Nullable Facet underlyingFacet) {
        // Passes this type along, so the facet is tied to this instance and not to a registry
        // lookup.
        return new JRebelFacet(this, module, name, configuration, underlyingFacet);
    }

    @Override
    public boolean isSuitableModuleType(ModuleType moduleType) {
        // The facet is available for modules of every type
        return true;
    }

    @NotNull
    @Override
    public Icon getIcon() {
        // The icon shown for the facet comes from the plugin's RebelImage set.
        return RebelImage.PYRAMID_JR.getIcon();
    }
}
