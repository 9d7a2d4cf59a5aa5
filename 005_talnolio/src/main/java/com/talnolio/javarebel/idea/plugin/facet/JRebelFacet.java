/*
 * Attaches JRebel settings to an IDEA module as a facet whose data lives in a
 * JRebelFacetConfiguration. The one-argument constructor looks up the facet type registered under
 * ID and starts from an empty configuration. initFacet prepares the module's common storage and
 * may switch off remoting. prepareForRemove raises a flag that IntellijCommonStorage.setString
 * checks before every write, so the order is to mark first and remove afterwards. getInstance is
 * how the storage and other callers find a module's facet.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Holds/persists the JRebel configuration of an IDEA module. Created
 * when you enable a module.
 */
public class JRebelFacet extends Facet<JRebelFacetConfiguration> {
    private static final Log log = Log.getInstance(JRebelFacet.class);

    public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<>("JRebel");
    /**
     * Creation tracing needs both trace level and the rebel.ide.log.trace-facet-enablement
     * setting; both are read once when the class loads, so later changes to either have no effect
     * on this flag.
     */
    protected static final boolean TRACELOG_FACET_ENABLEMENT = log.isTraceEnabled()
            && RebelConf.getBooleanOrDefault("rebel.ide.log.trace-facet-enablement", false);

    /**
     * Starts false and is only ever set to true here; once marked, a facet stays blocked for
     * storage writes for the rest of its life.
     */
    private boolean disposePending = false;

    public JRebelFacet(@NotNull Module module) {
        // Uses the facet type registered under ID, the name "JRebel", a fresh empty configuration
        // and no underlying facet.
        this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
    }

    public JRebelFacet(@NotNull FacetType facetType, @NotNull Module module, String name, @NotNull JRebelFacetConfiguration jRebelFacetConfiguration, Facet underlyingFacet) {
        super(facetType, module, name, jRebelFacetConfiguration, underlyingFacet);
        if (TRACELOG_FACET_ENABLEMENT && log.isTraceEnabled()) {
            // The new Throwable is logged only for its stack trace, showing who created the facet;
            // the identity hash tells apart several facets created for the same project.
            log.trace("new " + getTypeId() + ", ID=" + System.identityHashCode(this) + " for project {}", module.getProject(), new Throwable());
        }
    }

    /**
     * Hints that this facet is going to be removed from the project.
     * Once marked, the common storage no longer writes values into this facet.
     */
    public void prepareForRemove() {
        disposePending = true;
    }

    public boolean isDisposePending() {
        return disposePending;
    }

    public void initFacet() {
        RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
        IntellijIdeModule m = new IntellijIdeModule(getModule());
        // The storage format version is stamped before the remoting check, so the check sees
        // storage already marked as 7.0.0.
        m.storage().setFormatVersion(new Version("7.0.0"));

        // Remoting for the module is disabled only when the shared server configurations report
        // that its explicitly configured servers were deleted; otherwise nothing changes.
        if (rsc.shouldDisableRemotingBecauseExplicitServersDeleted(m)) {
            rsc.disableRemotingBecauseExplicitServersDeleted(m);
        }
    }

    @Nullable
    public static JRebelFacet getInstance(@NotNull Module module) {
        // A disposed module yields null without asking FacetManager.
        if (module.isDisposed()) return null;
        final FacetManager facetManager = FacetManager.getInstance(module);
        try {
            return facetManager.getFacetByType(ID);
        } catch (RuntimeException e) {
            // Exactly one retry after a RuntimeException; if the second lookup also throws, the
            // exception reaches the caller.
            return facetManager.getFacetByType(ID); // retry
        }
    }

    @Nullable
    private RemoteServerConfiguration findMatchingInstanceServer(@NotNull URI moduleUri) {
        // Each instance server's URL is cut down to its root path before comparison; the first
        // match in list order wins, and an empty list or no match gives null.
        final List<RemoteServerConfiguration> instanceServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
        for (RemoteServerConfiguration instanceServer : instanceServers) {
            URI instanceUri = UriUtil.reduceToRootPath(instanceServer.getUrl());
            if (moduleUri.equals(instanceUri)) {
                return instanceServer;
            }
        }
        return null;
    }
}
