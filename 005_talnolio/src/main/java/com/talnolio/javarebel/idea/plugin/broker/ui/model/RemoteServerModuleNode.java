/*
 * Shows one RemoteServerModule as a leaf in the IDE tree, with an icon and tooltip that reflect
 * its sync state for the node's project. On every update the node first resolves an UNKNOWN or
 * BROKER_DISCONNECTED state by looking up a matching workspace module. It then forces
 * BROKER_DISCONNECTED while the broker is disconnected and asks the file event processor how many
 * changes are still pending for that module. The state and pending count together choose the icon.
 * A detail console is created lazily on first request and reused afterwards, as in JvmNode.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.javarebel.idea.plugin.broker.ui.MyDeploymentNodeProducer;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class RemoteServerModuleNode extends AbstractTreeNode<BrokerModelEntity> implements BrokerTreeNode {
  private final static Log log = Log.getInstance(RemoteServerModuleNode.class);
  protected RemoteServerModule module;
  protected final MyDeploymentNodeProducer myNodeProducer;

  private ConsoleViewImpl consoleView;

  protected RemoteServerModuleNode(Project project, @NotNull BrokerModelEntity value, MyDeploymentNodeProducer nodeProducer) {
    super(project, value);
    // The value must be a RemoteServerModule, otherwise a ClassCastException is thrown.
    module = (RemoteServerModule) value;
    myNodeProducer = nodeProducer;
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    // Modules are leaves; this node never has children.
    return Collections.emptyList();
  }

  @Override
  protected void update(@NotNull PresentationData presentationData) {
    // Reading the state for logging may already store UNKNOWN for an unseen project;
    // initializeModuleSyncState handles that value next.
    log.trace("update called for {}. module's MSS {}, thread {}", module.getRemoteId(), module.getModuleSyncState(this.myProject), Thread.currentThread().getName());
    presentationData.setPresentableText(module.getRemoteId());
    // Must run before the disconnect check. After a reconnect, a BROKER_DISCONNECTED state left by
    // an earlier update is recomputed from the workspace here; otherwise the gray icon would stay.
    initializeModuleSyncState(module, this.myProject);

    // Disconnection overrides any other state. For example, SYNC_SUCCESS skips initialization, is
    // replaced here and shows gray; the next connected update re-initializes it to
    // MODULE_IN_WORKSPACE.
    if (getModule().getJvm().getZone().getBroker().getConnectionState() == ConnectionStatus.DISCONNECTED) {
      module.setModuleSyncState(this.myProject, RemoteServerModule.ModuleSyncState.BROKER_DISCONNECTED);
    }

    // The nanoTime difference divided by 1000 gives the lookup time in microseconds for the trace
    // log.
    long t1 = System.nanoTime();
    // The workspace module is looked up again by remote id on every update and can be null when no
    // local module matches.
    int pendingFileCount = IntellijFileEventProcessorManager.getInstance().getPendingSyncCount(RemotingUtils.findModuleByRemotingId(myProject, module.getRemoteId()));
    long t2 = System.nanoTime();
    log.trace("pendingFileCount={}, time={}us", pendingFileCount, ((t2 - t1)/1000L));
    Pair<Icon, String> iconAndTooltip = getIconAndTooltip(module.getModuleSyncState(this.myProject), pendingFileCount);
    presentationData.setIcon(iconAndTooltip.getLeft());
    presentationData.setTooltip(iconAndTooltip.getRight());
  }

  private static Pair<Icon, String> getIconAndTooltip(RemoteServerModule.ModuleSyncState moduleSyncState, int pendingFileCount) {
    // Explicit cases win regardless of pending changes. UNKNOWN, MODULE_IN_WORKSPACE and
    // SYNC_SUCCESS fall to the default branch.
    switch (moduleSyncState) {
      case BROKER_DISCONNECTED:  // Disconnected from Broker, remote modules not synchronized locally
        return Pair.of(RebelImage.BROKER_MODULE_GRAY.getIcon(), "Disconnected from broker.");
      case SYNCING:
        return Pair.of(RebelImage.BROKER_MODULE_YELLOW.getIcon(), "Sync in progress ...");
      case SYNC_FAILED:
        return Pair.of(RebelImage.BROKER_MODULE_RED.getIcon(), "Sync failed.");
      case MODULE_MISSING_FROM_WORKSPACE:
        return Pair.of(RebelImage.BROKER_MODULE_RED.getIcon(), "Could not find matching module in project.");
      default:
        // In the default branch, SYNC_SUCCESS with 3 pending files gives the blue icon, and with 0
        // pending files the green one.
        if (pendingFileCount > 0) {
          return Pair.of(RebelImage.BROKER_MODULE_BLUE.getIcon(), "Module has new changes to sync.");
        }
        return Pair.of(RebelImage.BROKER_MODULE_GREEN.getIcon(), "Found matching module in project.");
    }
  }

  private static void initializeModuleSyncState(RemoteServerModule module, Project myProject) {
    // Only these two states are recomputed, so states set elsewhere, such as SYNCING or
    // SYNC_FAILED, are kept across updates.
    boolean requiresInit = module.getModuleSyncState(myProject).equals(RemoteServerModule.ModuleSyncState.UNKNOWN) ||
        module.getModuleSyncState(myProject).equals(RemoteServerModule.ModuleSyncState.BROKER_DISCONNECTED);
    if (!requiresInit) return;
    Module wsModule = RemotingUtils.findModuleByRemotingId(myProject, module.getRemoteId());
    // With no local module matching the remote id, the node shows the red icon with the
    // missing-module tooltip.
    if (wsModule == null) {
      module.setModuleSyncState(myProject, RemoteServerModule.ModuleSyncState.MODULE_MISSING_FROM_WORKSPACE);
    } else {
      module.setModuleSyncState(myProject, RemoteServerModule.ModuleSyncState.MODULE_IN_WORKSPACE);
    }
  }

  @Override
  public String getDisplayName() {
    return "JRebelModule (" + module.getRemoteId() + ")";
  }

  @Override
  public ConsoleView getConsoleComponent(Project project) {
    // One console per node: later calls return the cached instance and ignore the project
    // argument.
    if (consoleView != null) {
      return consoleView;
    }
    consoleView = new ConsoleViewImpl(project, true);
    consoleView.setOutputPaused(false);
    // Called right after the console is created, so the first display already contains the module
    // details.
    updateContent();
    return consoleView;
  }

  public void updateContent() {
    SwingUtils.safeSwingOperation(() -> {
      // Uses consoleView directly, with no null check, unlike the JvmNode version.
      consoleView.clear();
      BrokerNode.printLicenseError(consoleView, module.getJvm().getZone().getBroker());
      consoleView.print("Remote module rebel-remote.xml id: ", ConsoleViewContentType.NORMAL_OUTPUT);
      consoleView.print(module.getRemoteId() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      consoleView.print("Remote module id: ", ConsoleViewContentType.NORMAL_OUTPUT);
      consoleView.print(module.getId() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);

      consoleView.print("\n" + getModuleInfo(), ConsoleViewContentType.LOG_INFO_OUTPUT);
    });
  }

  /**
   * Returns an empty string when no local module matches the remote id, so the console then shows
   * no match line.
   */
  public String getModuleInfo() {
    StringBuilder sb = new StringBuilder();
    Module wsModule = RemotingUtils.findModuleByRemotingId(myProject, module.getRemoteId());
    if (wsModule != null) {
      sb.append("Local IntelliJ module \""+ wsModule.getName() + "\" matches remote id " + module.getRemoteId() + ". Synchronization enabled.\n");
    }
    return sb.toString();
  }

  public RemoteServerModule getModule() {
    return module;
  }

}
