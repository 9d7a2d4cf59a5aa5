/*
 * Pushes local workspace changes to one remote server module listed under a broker. It finds the
 * workspace module whose remoting configuration has the same remote id as the selected server
 * module. It then builds a broker-mode RemoteServerConfiguration aimed at the owning JVM's sync
 * URL, marks the module as SYNCING, records the sync in metrics, refreshes the UI and hands both
 * to IntellijFileEventProcessorManager. The action is enabled only when the broker is connected
 * and licensed and a matching workspace module exists.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModuleNode;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.metrics.BrokerStatsPropertiesProvider;

public class SyncAction extends BrokerWindowAction {

  private static final Log log = Log.getInstance(SyncAction.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(SyncAction.class);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);

    // A null target or any other node type fails this test, and the action then does nothing.
    if (target instanceof RemoteServerModuleNode) {
      RemoteServerModuleNode node = ((RemoteServerModuleNode) target);
      log.info("syncing node " + node.getName() + " module=" + node.getModule().getRemoteId());
      logBrokerConnectionState(node);

      // The connection is checked again at run time. If it is not CONNECTED, the sync is dropped,
      // and the reason goes to both the plugin log and the console log.
      if (!node.getModule().getJvm().getZone().getBroker().getConnectionState().equals(ConnectionStatus.CONNECTED)) {
        log.info("no connection to Broker, cannot synchronize module");
        consoleLog.info("no connection to Broker, cannot synchronize module");
        return;
      }

      Project project = e.getProject();
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        // Only modules of this project that have remoting enabled can be sync sources.
        if (module.getProject().equals(project) && RemotingUtils.getInstance(module).isRemotingEnabled()) {

          IntellijRemoteModule intellijRemoteModule = IntellijRemoteModuleCache.getCached(module);
          // A module with remoting enabled but no cached remote module cannot be matched, so it is
          // skipped.
          if (intellijRemoteModule == null) {
            continue;
          }

          Configuration conf = intellijRemoteModule.getConf();

          // The remote id is what ties a workspace module to the server module on the broker side.
          if (conf.getRemoteId().equals(node.getModule().getRemoteId())) {
            log.debug("found workspace module " + intellijRemoteModule.getName() + " conf.remoteID=" + conf.getRemoteId());

            // The counter is incremented before the sync is started, so it counts attempts rather
            // than completed syncs.
            node.getModule().getJvm().getZone().getBroker().getIdeAgent().getIdeMetrics().syncCount++;
            RemoteServerConfiguration server = new RemoteServerConfiguration();
            RemoteServerModule value = node.getModule();
            // URI.create throws IllegalArgumentException when the JVM's sync URL is not valid URI
            // syntax.
            server.setUrl(URI.create(value.getJvm().getSyncUrl()));
            server.setSyncEnabled(true);
            server.setBrokerServer(true);
            // Broker mode plus the JVM id tells the sync which JVM behind the broker receives the
            // changes.
            server.setBrokerJvmId(node.getModule().getJvm().getId());

            // The SYNCING state is set and the UI refreshed before syncChanges is called, so the
            // view shows the sync in progress.
            node.getModule().setModuleSyncState(project, RemoteServerModule.ModuleSyncState.SYNCING);
            BrokerStatsPropertiesProvider.getInstance().onSyncStart();
            triggerBrokerUiRefresh(project);

            // Exactly one workspace module is synced to exactly one server.
            List<RemoteServerConfiguration> servers = Collections.singletonList(server);
            IntellijFileEventProcessorManager.getInstance().syncChanges(IdeRemoting.getInstance(), Collections
                .singletonList(module), servers);

            // Only the first module with a matching remote id is synced.
            break;
          }
        }
      }
    }
  }

  @Override
  protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {
    if (!RemoteServerModuleNode.class.isInstance(target)) {
      return false;
    }
    Broker broker = ((RemoteServerModuleNode) target).getModule().getJvm().getZone().getBroker();
    // The null check on broker info comes first, so isLicensed is never called on a broker whose
    // info has not been loaded.
    boolean brokerConnectedAndLicensed = broker.getConnectionState().equals(ConnectionStatus.CONNECTED) && broker.getBrokerInfo() != null && broker.getBrokerInfo().isLicensed();
    if (!brokerConnectedAndLicensed) {
      return false;
    }

    String remoteID = ((RemoteServerModuleNode) target).getModule().getRemoteId();
    // A null result means no workspace module carries this remote id, and the action stays
    // disabled because nothing could be synced.
    Module wsModule = RemotingUtils.findModuleByRemotingId(e.getProject(), remoteID);
    return wsModule != null;
  }

  private static void logBrokerConnectionState(RemoteServerModuleNode node) {
    log.info("broker connection state: " + node.getModule().getJvm().getZone().getBroker().getConnectionState());
  }

}
