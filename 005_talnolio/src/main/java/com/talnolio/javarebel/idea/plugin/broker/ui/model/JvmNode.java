/*
 * Shows one Jvm as a node in an IDE tree and provides a detail console for it. Each getChildren
 * call builds new RemoteServerModuleNode children from the Jvm's current module list, passing on
 * the same node producer. The console is created lazily on the first getConsoleComponent call and
 * reused afterwards. updateContent rewrites it from the model and does nothing until that console
 * exists. The node also listens for HTTP and TCP proxy events and refreshes the console on each
 * one, since the sync URL shown in debug mode depends on the broker's proxy port.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ide.listener.HttpProxyListener;
import com.talnolio.broker.agent.ide.listener.TcpProxyListener;
import com.talnolio.broker.agent.ide.proxy.HttpProxy;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.MyDeploymentNodeProducer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class JvmNode extends AbstractTreeNode<BrokerModelEntity> implements BrokerTreeNode, HttpProxyListener, TcpProxyListener {
  protected Jvm jvm;
  protected final MyDeploymentNodeProducer myNodeProducer;

  private ConsoleViewImpl consoleView;

  protected JvmNode(Project project, @NotNull BrokerModelEntity value, MyDeploymentNodeProducer nodeProducer) {
    super(project, value);
    // The value must be a Jvm; any other BrokerModelEntity fails here with a ClassCastException.
    jvm = (Jvm) value;
    myNodeProducer = nodeProducer;
  }

  public Jvm getJvm() {
    return jvm;
  }

  @Override
  protected void update(@NotNull PresentationData presentationData) {
    presentationData.setPresentableText(jvm.getName());
    // Only the DISCONNECTED state selects the gray icon; every other connection state shows the
    // normal icon.
    if (getJvm().getZone().getBroker().getConnectionState() == ConnectionStatus.DISCONNECTED) {
      presentationData.setIcon(RebelImage.BROKER_JVM_GRAY.getIcon());
    }
    else {
      presentationData.setIcon(RebelImage.BROKER_JVM.getIcon());
    }
  }

  @NotNull
  @Override
  public Collection<? extends AbstractTreeNode<?>> getChildren() {
    List<AbstractTreeNode<?>> children = new ArrayList<>();
    // New child nodes are built on every call, so the tree always reflects the current module list
    // rather than a cached one.
    jvm.getModules().forEach(module -> {
      RemoteServerModuleNode node = new RemoteServerModuleNode(getProject(), module, myNodeProducer);
      // Links each child back to this node so the tree can navigate upward from a module.
      node.setParent(this);
      children.add(node);
    });
    return children;
  }

  @Override
  public String getDisplayName() {
    return jvm.getName();
  }

  public ConsoleView getConsoleComponent(Project project) {
    // One console per node: later calls return the same instance and ignore the project argument.
    if (consoleView != null) {
      return consoleView;
    }
    consoleView = new ConsoleViewImpl(project, true);
    consoleView.setOutputPaused(false);
    updateContent();
    return consoleView;
  }

  public void updateContent() {
    SwingUtils.safeSwingOperation(() -> {
      // Proxy events can arrive before any console was requested; in that case the refresh is
      // skipped.
      if (consoleView != null) {
        // Clearing first makes each refresh replace the previous text instead of appending to it.
        consoleView.clear();
        BrokerNode.printLicenseError(consoleView, jvm.getZone().getBroker());
        consoleView.print("JVM name: ", ConsoleViewContentType.NORMAL_OUTPUT);
        consoleView.print(jvm.getName() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        consoleView.print("JVM id: ", ConsoleViewContentType.NORMAL_OUTPUT);
        consoleView.print(jvm.getId() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        consoleView.print("JVM sync enabled: ", ConsoleViewContentType.NORMAL_OUTPUT);
        consoleView.print(jvm.isSyncEnabled() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        consoleView.print("JVM debugger enabled: ", ConsoleViewContentType.NORMAL_OUTPUT);
        consoleView.print(jvm.isDebuggerEnabled() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        // The extra values are printed only when the broker debug flag is on.
        if (BrokerService.BROKER_DEBUG) {
          consoleView.print("\n===== DEBUG values =====\n", ConsoleViewContentType.LOG_DEBUG_OUTPUT);
          consoleView.print("JVM debugger connection details: " + jvm.getDebuggerConnectionDetails() + "\n", ConsoleViewContentType.LOG_DEBUG_OUTPUT);
          // getSyncUrl reads the broker's current proxy port, which is why proxy events trigger a
          // refresh.
          consoleView.print("JVM sync URL: " + jvm.getSyncUrl() + "\n", ConsoleViewContentType.LOG_DEBUG_OUTPUT);
          consoleView.print("JVM debugger URL: " + jvm.getDebuggerUri() + "\n", ConsoleViewContentType.LOG_DEBUG_OUTPUT);
          // A null connection detail is printed as "<PENDING>" rather than "null".
          consoleView.print("JVM debugger endpoint: " + (jvm.getDebuggerConnectionDetails() == null ? "<PENDING>" : jvm.getDebuggerConnectionDetails()) + "\n", ConsoleViewContentType.LOG_DEBUG_OUTPUT);
        }
      }
    });
  }

  @Override
  public void onHttpProxyEvent(HttpProxyListener.EventType event, HttpProxy httpProxy) {
    // The event type and proxy are not inspected; any proxy event causes a full refresh.
    updateContent();
  }

  @Override
  public void onTcpProxyEvent(TcpProxyListener.EventType event, TcpProxy httpProxy) {
    updateContent();
  }
}
