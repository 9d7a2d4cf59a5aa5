// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import javax.swing.Icon;

public abstract class FacetType<F extends Facet, C extends FacetConfiguration> {
    private final FacetTypeId<F> myId;
    private final String myStringId;
    private final String myPresentableName;

    protected FacetType(FacetTypeId<F> id, String stringId, String presentableName) {
        myId = id;
        myStringId = stringId;
        myPresentableName = presentableName;
    }

    public static <T extends FacetType<?, ?>> T findInstance(Class<T> aClass) {
        for (FacetType<?, ?> type : FacetTypeRegistry.getInstance().getFacetTypes()) {
            if (aClass.isInstance(type)) return aClass.cast(type);
        }
        return null;
    }

    public final FacetTypeId<F> getId() { return myId; }
    public final String getStringId() { return myStringId; }
    public String getPresentableName() { return myPresentableName; }
    public Icon getIcon() { return null; }
    public abstract C createDefaultConfiguration();
    public abstract F createFacet(Module module, String name, C configuration, Facet underlyingFacet);
    public abstract boolean isSuitableModuleType(ModuleType moduleType);
}
