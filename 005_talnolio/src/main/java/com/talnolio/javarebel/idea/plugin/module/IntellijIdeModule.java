/*
 * Adapts an IntelliJ module to the shared IdeModule type and keeps its per-module flags in an
 * IdeStorage backed by the facet configuration. JRebel counts as enabled only when the module has
 * a JRebel facet and the stored "jrebelEnabled" flag is true. Remote server support also needs
 * remoting to be enabled for the module.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijIdeModule extends IdeModule {
  private static final Log        log        = Log.getInstance(IntellijIdeModule.class);
  private static final String     KEY_ENABLED     = "jrebelEnabled";

  @NotNull
  private final Module module;

  private final IdeStorage ideStorage;

  public IntellijIdeModule(@NotNull final Module module) {
    super();
    this.module = module;
    this.ideStorage = new JRebelFacetConfiguration.IntellijCommonStorage(module);
  }

  public IdeStorage storage() {
    return ideStorage;
  }

  @NotNull
  public Module getIntellijModule() {
    return module;
  }

  @Override
  public boolean isJRebelEnabled() {
    // The facet check runs first, so a module without a facet reports false even if storage still
    // holds true; an absent flag reads as false.
    return JRebelFacet.getInstance(module) != null && storage().getProperty(KEY_ENABLED, false);
  }

  public void setJRebelEnabled(final boolean b) {
    // A missing facet is only logged with a stack trace, and the flag is still written below.
    if (JRebelFacet.getInstance(module) == null) {
      log.error("Trying to set facet enable but module {} has no JRebel facet", module.getName(), new Throwable());
    }
    storage().setProperty(KEY_ENABLED, b);
  }

  @Override
  public boolean isRemoteServerSupportEnabled() {
    // Example: facet present, flag true, remoting off gives false.
    return isJRebelEnabled() && RemotingUtils.getInstance(module).isRemotingEnabled();
  }

  @Override
  public String getName() {
    return module.getName();
  }

  public void disableRemoteServerSupport() {
    RemotingUtils.getInstance(module).deleteRemoting();
  }
}
