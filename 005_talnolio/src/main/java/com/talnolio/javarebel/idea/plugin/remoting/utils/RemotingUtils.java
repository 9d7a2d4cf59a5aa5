/*
 * Keeps one RemotingUtils per IDE module and uses it to switch remote server support on or off for
 * that module. Enabling turns on server selection in the shared IdeRemoting configuration, writes
 * the remote XML and starts a file event processor. Deleting undoes those steps and clears cached
 * hashes, and both paths refresh the broker UI. Enabling first makes sure rebel.xml exists, and
 * disabling JRebel removes rebel.xml before tearing remoting down.
 */
package com.talnolio.javarebel.idea.plugin.remoting.utils;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemotingUtils {
  private static final Log log = Log.getInstance(RemotingUtils.class);

  /**
   * Shared across all threads; getInstance and moduleDisposed synchronize on the class when
   * touching it, and entries stay until moduleDisposed removes them.
   */
  private static Map<Module, RemotingUtils> map = new HashMap<>();

  private Module module;

  private RemotingUtils(Module module) {
    this.module = module;
  }

  /**
   * Lazily creates and caches the instance, so repeated calls for the same module return the same
   * object.
   */
  public synchronized static RemotingUtils getInstance(@NotNull Module module) {
    RemotingUtils remotingUtils = map.get(module);
    if (remotingUtils == null) {
      remotingUtils = new RemotingUtils(module);
      map.put(module, remotingUtils);
    }
    return remotingUtils;
  }

  public synchronized static void moduleDisposed(Module m) {
    map.remove(m);
  }

  public boolean isRemotingEnabled() {
    // Any selection other than OFF counts as enabled; the state lives in the IdeRemoting
    // configuration, not in this object.
    return RemoteServerConfigurations.ServerSelection.OFF != IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule());
  }

  private void setRemotingEnabled(boolean enabled) {
    IdeRemoting.getInstance().getConfigurations().setServerSelectionEnabled(ideModule(), enabled);
  }

  private IntellijIdeModule ideModule() {
    return new IntellijIdeModule(module);
  }

  public void deleteRemoting() {
    // The file event processor is disposed before the configuration and remote XML are removed,
    // reversing the order in which initRemoting sets them up.
    IntellijFileEventProcessorManager.getInstance().dispose(module);
    setRemotingEnabled(false);
    IntellijRemoteStateManager.getInstance().removeHashCache(module);
    RemoteXML.getInstance(module).delete();

    ApplicationManager.getApplication().getService(BrokerService.class).triggerUiRefresh();
  }

  public void initRemoting() {
    initRemoting(false);
  }

  public void initRemoting(boolean overwriteExistingRemoteXml) {
    boolean enableRemote = true;
    if (!RebelXML.getInstance(module).exists()) {
      // Enabling remote for this module requires enabling rebel.xml for the same module.
      enableRemote = ToggleRebelFacetAction.conditionalEnableJRebelFacet(module, false, false);
    }

    // When rebel.xml was missing and conditionalEnableJRebelFacet returned false, remoting is left
    // untouched.
    if (enableRemote) {
      setRemotingEnabled(true);
      RemoteXML.getInstance(module).enableRemoting(overwriteExistingRemoteXml);
      ApplicationManager.getApplication().getService(BrokerService.class).triggerUiRefresh();
      IntellijFileEventProcessorManager.getInstance().createProcessor(module);
    }
  }

  public void disableJRebel() {
    // A failure in any step is logged and the remaining steps are skipped, so for example an
    // exception from deleting rebel.xml leaves remoting enabled.
    try {
      ideModule().setJRebelEnabled(false);
      RebelXML.getInstance(module).delete();
      deleteRemoting();
    } catch (Exception e1) {
      log.error(e1);
    }
  }

  @TestOnly
  public static RemotingUtils getRegisteredInstance(@NotNull Module module) {
    return map.get(module);
  }

  /**
   * Returns the first remoting-enabled module of the project whose cached remote configuration has the given id.
   */
  @Nullable
  public static Module findModuleByRemotingId(Project project, String remoteID) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      // getInstance registers an instance for every module visited, even ones that turn out not to
      // match.
      if (RemotingUtils.getInstance(module).isRemotingEnabled()) {
        IntellijRemoteModule intellijRemoteModule = IntellijRemoteModuleCache.getCached(module);
        if (intellijRemoteModule != null) {
          Configuration conf = intellijRemoteModule.getConf();
          // remoteID must be non-null here, since equals is called on it; modules with no cached
          // remote module never reach this check.
          if (remoteID.equals(conf.getRemoteId())) {
            return module;
          }
        }
      }
    }
    return null;
  }
}
