/*
 * Feeds the IDE's Services view with one tree per broker known to the application-level
 * BrokerService. The root contributor turns each broker into a BrokerNode wrapped in a
 * BNodeServiceViewContributor. Each wrapper lists its node's children as further wrappers, so the
 * view walks the node tree level by level. Every node is described by a BNodeDescriptor, which
 * picks its icon, its content panel and the "BrokerToolbar" action group, used for both toolbar
 * and popup at every level.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui;

import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.execution.services.ServiceViewDescriptor;
import com.intellij.execution.services.ServiceViewProvidingContributor;
import com.intellij.execution.services.SimpleServiceViewDescriptor;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.ui.components.JBPanelWithEmptyText;
import com.intellij.ui.content.Content;
import com.intellij.util.containers.ContainerUtil;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.JvmNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModuleNode;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BrokerServiceViewContributor
    implements ServiceViewContributor<BrokerServiceViewContributor.BNodeServiceViewContributor>,
    MyDeploymentNodeProducer {

  /**
   * Descriptor for the top-level "Broker" entry; its toolbar and its popup each get a new group
   * holding the "BrokerToolbar" action.
   */
  public static final SimpleServiceViewDescriptor CONTRIBUTOR_DESCRIPTOR =
      new SimpleServiceViewDescriptor("Broker", AllIcons.General.Balloon) {

        @Nullable
        @Override
        public ActionGroup getToolbarActions() {
          return getPopupActions();
        }

        @Nullable
        @Override
        public ActionGroup getPopupActions() {
          return BrokerServiceViewContributor.getPopupActions();
        }
      };

  /**
   * Every wrapper, at any depth, is built here, so each keeps a reference back to this root
   * contributor for its actions and for creating child wrappers.
   */
  @NotNull
  protected BrokerServiceViewContributor.BNodeServiceViewContributor createNodeContributor(
      @NotNull AbstractTreeNode<?> node) {
    return new BrokerServiceViewContributor.BNodeServiceViewContributor(
        this, node);
  }

  /**
   * Builds a new group on each call, holding the single action registered as "BrokerToolbar".
   */
  private static ActionGroup getPopupActions() {
    var actions = new DefaultActionGroup();
    var actionManager = ActionManager.getInstance();
    actions.add(actionManager.getAction("BrokerToolbar"));
    return actions;
  }

  @Override
  @NotNull
  public ServiceViewDescriptor getViewDescriptor(@NotNull Project project) {
    return CONTRIBUTOR_DESCRIPTOR;
  }

  public ActionGroup getActionGroups() {
    return getPopupActions();
  }

  @Override
  @NotNull
  public List<BrokerServiceViewContributor.BNodeServiceViewContributor> getServices(
      @NotNull Project project) {

    // A new BrokerNode is built for each broker on every call, in the order getBrokers returns
    // them. An empty broker list gives an empty services list.
    List<BrokerServiceViewContributor.BNodeServiceViewContributor> services = new ArrayList<>();
    var service =
        ApplicationManager.getApplication().getService(BrokerService.class);
    service.getBrokers()
        .stream()
        .forEach(b -> {
          var root = new BrokerNode(project, b, this);
          services.add(createNodeContributor(root));
        });
    return services;
  }

  @NotNull
  @Override
  public ServiceViewDescriptor getServiceDescriptor(
      @NotNull Project project,
      @NotNull BrokerServiceViewContributor.BNodeServiceViewContributor service) {
    // Delegates to the wrapper, which creates a fresh descriptor each time.
    return service.getViewDescriptor(project);
  }

  @Override
  public AbstractTreeNode<?> createDeploymentNode(
      ServerConnection<?> connection,
      Broker broker) {
    return null;
  }

  public static class BNodeServiceViewContributor
      implements ServiceViewProvidingContributor<BrokerServiceViewContributor.BNodeServiceViewContributor, AbstractTreeNode<?>> {

    /**
     * The same root contributor is shared by every wrapper in the tree.
     */
    private final BrokerServiceViewContributor myRootContributor;
    private final AbstractTreeNode<?> myNode;

    protected BNodeServiceViewContributor(
        @NotNull BrokerServiceViewContributor rootContributor,
        @NotNull AbstractTreeNode<?> node) {
      myRootContributor = rootContributor;
      myNode = node;
    }

    @Override
    @NotNull
    public AbstractTreeNode<?> asService() {
      return myNode;
    }

    @NotNull
    @Override
    public ServiceViewDescriptor getViewDescriptor(@NotNull Project project) {
      // Makes a new descriptor on every call, passing it a freshly built action group from the
      // root.
      return new BrokerServiceViewContributor.BNodeDescriptor(
          myNode, myRootContributor.getActionGroups());
    }

    @NotNull
    @Override
    public List<BrokerServiceViewContributor.BNodeServiceViewContributor> getServices(
        @NotNull Project project) {
      // Children are read again from the node on each call, and each is cast to AbstractTreeNode.
      // A child of any other type fails with ClassCastException.
      return ContainerUtil.map(
          myNode.getChildren(),
          child -> myRootContributor.createNodeContributor((AbstractTreeNode<?>) child));
    }

    @NotNull
    @Override
    public ServiceViewDescriptor getServiceDescriptor(
        @NotNull Project project,
        @NotNull BrokerServiceViewContributor.BNodeServiceViewContributor service) {
      return service.getViewDescriptor(project);
    }

    @NotNull
    protected BrokerServiceViewContributor getRootContributor() {
      return myRootContributor;
    }
  }

  public static class BNodeDescriptor
      implements ServiceViewDescriptor {

    private final AbstractTreeNode<?> myNode;
    private final ActionGroup myActionGroups;

    public BNodeDescriptor(
        AbstractTreeNode<?> node,
        @NotNull ActionGroup actionGroups) {
      myNode = node;
      myActionGroups = actionGroups;

      // Setting the icon changes the node's own presentation, and this runs every time a
      // descriptor is made for the node. Nodes of other types keep whatever icon they already had.
      if (myNode instanceof BrokerNode) {
        myNode.getPresentation().setIcon(RebelImage.PYRAMID_CLOUD.getIcon());
      } else if (myNode instanceof JvmNode) {
        myNode.getPresentation().setIcon(AllIcons.Webreferences.Server);
      } else if (myNode instanceof RemoteServerModuleNode) {
        myNode.getPresentation().setIcon(AllIcons.Nodes.Module);
      }
    }

    @Nullable
    @Override
    public String getId() {
      // The id is the node's presentable text, so it follows whatever label the node shows.
      return getPresentation().getPresentableText();
    }

    @Override
    public JComponent getContentComponent() {
      Content content = null;

      // A BrokerNode supplies its own panel, and any other BrokerTreeNode supplies a console view
      // that gets wrapped. Any other node gets an empty panel showing its name.
      if (myNode instanceof BrokerTreeNode) {
        if (myNode instanceof BrokerNode) {
          var brokerNode = (BrokerNode) myNode;
          return brokerNode.getConsolePanelComponent(myNode.getProject());
        } else {
          var brokerTreeNode = (BrokerTreeNode) myNode;
          var consoleView = brokerTreeNode.getConsoleComponent(myNode.getProject());
          return BrokerServiceViewContributor.createConsoleContent(consoleView);
        }
      } else {
        return BrokerServiceViewContributor.createEmptyContent(myNode.getName());
      }
    }

    @NotNull
    @Override
    public ItemPresentation getPresentation() {
      return myNode.getPresentation();
    }

    @Override
    public boolean handleDoubleClick(@NotNull MouseEvent event) {
      // Every double-click only prints a line to standard output and is reported as handled.
      System.out.println(
          "BrokerServiceViewContributor.BNodeDescriptor.handleDoubleClick");
      return true;
    }

    @Override
    public ActionGroup getToolbarActions() {
      return myActionGroups;
    }

    @Override
    public ActionGroup getPopupActions() {
      return myActionGroups;
    }

    @NotNull
    protected AbstractTreeNode<?> getNode() {
      return myNode;
    }
  }

  @NotNull
  private static JComponent createEmptyContent(String text) {
    // Made focusable, like the console component, so the panel can take keyboard focus.
    var emptyText = new JBPanelWithEmptyText().withEmptyText(text);
    emptyText.setFocusable(true);
    return emptyText;
  }

  @NotNull
  private static JComponent createConsoleContent(ConsoleView consoleView) {
    consoleView.getComponent().setFocusable(true);
    return consoleView.getComponent();
  }
}
