/*
 * Tree node for a zone in the broker view. It wraps a Zone entity, builds one JvmNode child per
 * JVM in the zone, draws a gray icon while the zone's broker is disconnected, and lazily creates a
 * console that shows the zone's details. getConsoleComponent must run before updateContent,
 * because updateContent writes into the console field that only getConsoleComponent assigns. The
 * node producer is passed unchanged to every child JvmNode.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ide.listener.ListenerManager;
import com.talnolio.javarebel.idea.plugin.broker.ui.MyDeploymentNodeProducer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ZoneNode extends AbstractTreeNode<BrokerModelEntity> implements BrokerTreeNode {
  protected Zone zone;

  protected final MyDeploymentNodeProducer myNodeProducer;

  protected ConsoleViewImpl consoleView;

  protected ZoneNode(Project project, @NotNull BrokerModelEntity value, MyDeploymentNodeProducer producer) {
    super(project, value);
    // The entity is cast to Zone, so passing any other BrokerModelEntity fails here with a
    // ClassCastException.
    zone = (Zone) value;
    myNodeProducer = producer;
  }

  @Override
  @NotNull
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    // Children are rebuilt on every call: each call creates fresh JvmNode objects and registers
    // each one with the broker agent's listener manager for HTTP proxy events, so a zone with 3
    // JVMs gains 3 new registrations per call.
    final ListenerManager listenerManager = zone.getBroker().getIdeAgent().getListenerManager();
    List<AbstractTreeNode<?>> result = new ArrayList<AbstractTreeNode<?>>();
    for (Jvm jvm : zone.getJvms()) {
      JvmNode jvmNode = new JvmNode(getProject(), jvm, myNodeProducer);
      result.add(jvmNode);
      jvmNode.setParent(this);

      listenerManager.registerHttpProxyEventListener(jvmNode);
    }
    return result;
  }

  @Override
  protected void update(@NotNull PresentationData presentation) {
    presentation.setPresentableText(zone.getName());
    // Only DISCONNECTED selects the gray icon; every other connection status shows the normal zone
    // icon.
    if (getZone().getBroker().getConnectionState() == ConnectionStatus.DISCONNECTED) {
      presentation.setIcon(RebelImage.BROKER_ZONE_GRAY.getIcon());
    } else {
      presentation.setIcon(RebelImage.BROKER_ZONE.getIcon());
    }
  }

  @Override
  public String getDisplayName() {
    return zone.getName();
  }

  @Override
  public ConsoleView getConsoleComponent(Project project) {
    // The console is created once per node and then reused, so the project argument only matters
    // on the first call.
    if (consoleView != null) {
      return consoleView;
    }

    consoleView = new ConsoleViewImpl(project, true);
    consoleView.setOutputPaused(false);

    // Fills the new console right away; later calls to updateContent clear it and print the same
    // lines again.
    updateContent();
    return consoleView;
  }

  public Zone getZone() {
    return zone;
  }

  @Override
  public void updateContent() {
    // The whole clear-and-reprint sequence is handed to SwingUtils.safeSwingOperation as one
    // block.
    SwingUtils.safeSwingOperation(() -> {
      consoleView.clear();

      // BrokerNode.printLicenseError writes to the cleared console before the zone lines, so its
      // output sits above them.
      BrokerNode.printLicenseError(consoleView, zone.getBroker());
      consoleView.print("Zone name: ", ConsoleViewContentType.NORMAL_OUTPUT);
      consoleView.print(zone.getName()  + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      consoleView.print("Zone id: ", ConsoleViewContentType.NORMAL_OUTPUT);
      consoleView.print(zone.getName()  + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
    });
  }
}
