// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.facet.Facet;

public class ModulesConfigurator {
    /**
     * Always false and opens nothing; the platform shows a dialog.
     */
    public static boolean showFacetSettingsDialog(Facet<?> facet, String tabNameToSelect) { return false; }
}
