package com.talnolio.javarebel.idea.plugin.broker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.execution.services.ServiceViewProvidingContributor;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.TestIde;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModuleNode;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.backend.RemotingSyncHandler;
import stubs.broker.Broker;

/**
 * In the Services view that plugin.xml registers (serviceViewContributor), a broker (the stand-in) is added and
 * connected through the view's toolbar, shows its zone, JVM and module, a module is synchronized through the broker's
 * HTTP gateway, and a debugger attaches to the JVM through the debugger proxy. The stand-in broker holds no licence, so
 * Sync and Debug stay disabled; the test runs them behind that check.
 */
public class BrokerServicesViewTest {

  /**
   * The same token serves the broker and the dialog input.
   */
  private static final String TOKEN = "token-1";

  private HttpServer backend;
  private Broker broker;
  private Process debuggee;
  private ProjectImpl project;
  private ModuleImpl module;
  private ServiceViewContributor<?> view;
  private volatile VirtualMachine attached;

  @Before
  public void setUp() throws Exception {
    backend = TestIde.prepare();
    File home = new File(System.getProperty("rebel.user.home.dir"));
    // No broker connects at start, so a new one stays DISCONNECTED until the toolbar's Connect.
    System.setProperty("rebel.ide.broker.connect_on_startup", "false");
    broker = Broker.start(0, TOKEN);
    // A child JVM with JDWP on a free loopback port, not suspended; stderr is merged into stdout.
    debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
        "-cp", System.getProperty("java.class.path"), Debuggee.class.getName()).redirectErrorStream(true).start();
    // Keeps only the digits of the first output line, so that line must hold the port as its only
    // number: "at address: 54321" gives 54321.
    int debugPort = Integer.parseInt(new BufferedReader(new InputStreamReader(debuggee.getInputStream())).readLine().replaceAll("\\D", ""));

    // The IDE's part: the plug-in starts (its application service), an external agent jar in the settings, the project
    // and a module with remote server support switched on by the plug-in's action, the platform's remote debugger.
    ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class);
    File agentJar = new File(home, "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    // Closing writes the manifest; the jar has no entries.
    new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
    RebelSettingsService.getInstance().setGriffin(false);
    RebelSettingsService.getInstance().setJavaRebelPath(agentJar.getPath());
    // Gives Debug a runner for Remote JVM Debug configurations.
    ProgramRunner.PROGRAM_RUNNER_EP.registerExtension(new RemoteDebugger());
    project = new ProjectImpl("app", home.getPath());
    ProjectManager.getInstance().projectOpened(project);
    File root = new File(home, "shop");
    File classes = new File(root, "target/classes");
    assertTrue(new File(root, "src/main/java").mkdirs() && new File(classes, "shop").mkdirs());
    // A file in the compiler output that the sync must report as
    // fileModified/classpath/shop/Cart.class.
    Files.write(new File(classes, "shop/Cart.class").toPath(), new byte[]{(byte) 0xCA, (byte) 0xFE});
    module = new ModuleImpl("shop", project, new File(root, "shop.iml").getPath());
    module.getRootManager().addContentRoot(new LocalVirtualFile(root));
    module.getService(CompilerModuleExtension.class).setCompilerOutputPath(new LocalVirtualFile(classes));
    ModuleManager.getInstance(project).addModule(module);
    // Runs with nothing selected; afterwards the cache holds the module's remote id.
    perform(ActionManager.getInstance().getAction("GenerateRebelRemote"), null);
    String remoteId = IntellijRemoteModuleCache.getCached(module).getConf().getRemoteId();

    // The JVM behind the broker: its sync goes to the backend's remote end, its debugger port is the child JVM's; it
    // also runs a module that the project does not hold.
    broker.addJvm("dev", "shop-jvm", URI.create("http://127.0.0.1:" + backend.getAddress().getPort() + "/"), debugPort, remoteId, "billing");
    // The view is the first serviceViewContributor extension.
    view = new ExtensionPointName<ServiceViewContributor<?>>("com.intellij.serviceViewContributor").getExtensionList().get(0);
  }

  @After
  public void tearDown() {
    ShowSettingsUtil.setUser(component -> true);
    // Null when Debug never attached.
    if (attached != null) {
      attached.dispose();
    }
    BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
    // Iterates over a copy, so deleting does not change the collection being walked.
    new ArrayList<>(service.getBrokers()).forEach(service::deleteBroker);
    ProjectManager.getInstance().closeProject(project);
    debuggee.destroy();
    broker.stop();
    backend.stop(0);
    System.clearProperty("rebel.ide.broker.connect_on_startup");
  }

  @Test
  public void brokerIsAddedConnectedListedSyncedAndDebuggedThroughItsProxies() throws Exception {
    assertTrue(children().isEmpty());

    // Add Broker: the user types the stand-in's URL and the token into the dialog.
    ShowSettingsUtil.setUser(component -> {
      List<JTextField> fields = textFields(component, new ArrayList<>());
      for (JTextField field : fields) {
        // Fields are told apart by name: rebel.field.server.url gets the broker URL, every other
        // field the token.
        field.setText("rebel.field.server.url".equals(field.getName()) ? "http://127.0.0.1:" + broker.getPort() : TOKEN);
      }
      return true;
    });
    perform(toolbar("BrokerAdd"), null);
    // The view is polled until it shows the broker, for at most 30 s.
    await(() -> children().size() == 1);
    AbstractTreeNode<?> brokerNode = children().get(0);
    assertEquals(ConnectionStatus.DISCONNECTED, service().getBrokers().iterator().next().getConnectionState());

    perform(toolbar("BrokerConnect"), brokerNode);
    await(() -> !children(brokerNode).isEmpty());
    assertEquals(ConnectionStatus.CONNECTED, service().getBrokers().iterator().next().getConnectionState());
    AbstractTreeNode<?> zoneNode = children(brokerNode).get(0);
    AbstractTreeNode<?> jvmNode = children(brokerNode, zoneNode).get(0);
    List<AbstractTreeNode<?>> moduleNodes = children(brokerNode, zoneNode, jvmNode);
    AbstractTreeNode<?> moduleNode = moduleNodes.get(0);
    String remoteId = IntellijRemoteModuleCache.getCached(module).getConf().getRemoteId();
    // Zone, JVM, then the module list: the project's module by remote id, then "billing".
    assertEquals("dev shop-jvm [" + remoteId + ", billing]", zoneNode + " " + jvmNode + " " + moduleNodes);

    // Unlicensed broker: Sync and Debug are disabled; the host runs them behind that check.
    assertFalse(perform(toolbar("BrokerSync"), moduleNode));
    RemoteServerModule remoteModule = ((RemoteServerModuleNode) moduleNode).getModule();
    await(() -> remoteModule.getModuleSyncState(project) == RemoteServerModule.ModuleSyncState.SYNC_SUCCESS);
    // The last batch the backend received belongs to this sync.
    RemotingSyncHandler.Batch batch = RemotingSyncHandler.BATCHES.get(RemotingSyncHandler.BATCHES.size() - 1);
    assertEquals(remoteId, batch.moduleId);
    assertTrue(batch.entries.toString(), batch.entries.contains("fileModified/classpath/shop/Cart.class"));

    assertFalse(perform(toolbar("BrokerDebug"), jvmNode));
    // Set by RemoteDebugger when Debug attached through the proxy.
    assertNotNull(attached);
    // Debuggee is loaded exactly once, so this is the child JVM.
    assertEquals(1, attached.classesByName(Debuggee.class.getName()).size());
  }

  /** The JVM behind the broker that the debugger attaches to. */
  public static class Debuggee {
    public static void main(String[] args) throws InterruptedException {
      // Sleeps two minutes, long enough for the test; tearDown destroys the process.
      Thread.sleep(120_000);
    }
  }

  /** The IDE's remote debugger: attaches to the address of a Remote JVM Debug configuration. */
  private class RemoteDebugger implements ProgramRunner<com.intellij.execution.configurations.RunnerSettings> {
    @Override
    public String getRunnerId() {
      return "RemoteDebugger";
    }

    @Override
    public boolean canRun(String executorId, RunProfile profile) {
      return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof RemoteConfiguration;
    }

    @Override
    public void execute(ExecutionEnvironment environment) {
      RemoteConfiguration configuration = (RemoteConfiguration) environment.getRunnerAndConfigurationSettings().getConfiguration();
      AttachingConnector socketAttach = Bootstrap.virtualMachineManager().attachingConnectors().stream()
          .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
      Map<String, Connector.Argument> arguments = socketAttach.defaultArguments();
      arguments.get("hostname").setValue(configuration.HOST);
      arguments.get("port").setValue(configuration.PORT);
      // Milliseconds: 20 s to attach.
      arguments.get("timeout").setValue("20000");
      try {
        // attached is volatile, so the test thread sees this value whichever thread runs execute.
        attached = socketAttach.attach(arguments);
      } catch (Exception e) {
        // execute declares no checked exceptions, so attach failures are rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }
  }

  private static BrokerService service() {
    return ApplicationManager.getApplication().getService(BrokerService.class);
  }

  /** The host shows the tree: the contributor's services, then each node's children, each with its presentation. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<AbstractTreeNode<?>> children(AbstractTreeNode<?>... path) {
    // Walks down the path, matching each level by node text; returns the children of the last path
    // node, or an empty list when a step finds no match. No path gives the brokers.
    List<?> services = view.getServices(project);
    List<AbstractTreeNode<?>> nodes = new ArrayList<>();
    ServiceViewContributor parent = view;
    for (int depth = 0; ; depth++) {
      nodes.clear();
      Object next = null;
      for (Object service : services) {
        parent.getServiceDescriptor(project, service).getPresentation();
        AbstractTreeNode<?> node = ((ServiceViewProvidingContributor<?, AbstractTreeNode<?>>) service).asService();
        // Each node's presentation is built and updated before its text is compared.
        node.update();
        nodes.add(node);
        // If several nodes share the text, the last one is followed.
        if (depth < path.length && node.toString().equals(path[depth].toString())) {
          next = service;
        }
      }
      if (depth == path.length || next == null) {
        return depth == path.length ? nodes : Collections.emptyList();
      }
      parent = (ServiceViewContributor) next;
      services = parent.getServices(project);
    }
  }

  /** The view's toolbar button of this action id, as the contributor's descriptor gives the toolbar. */
  private AnAction toolbar(String actionId) {
    // getChildren gets no event. Nested groups are flattened by appending their children, which
    // the same loop then visits too.
    List<AnAction> actions = new ArrayList<>(Arrays.asList(view.getViewDescriptor(project).getToolbarActions().getChildren(null)));
    for (int i = 0; i < actions.size(); i++) {
      if (actions.get(i) instanceof ActionGroup) {
        actions.addAll(Arrays.asList(((ActionGroup) actions.get(i)).getChildren(null)));
      }
    }
    // get() throws when no action has this id.
    return actions.stream().filter(a -> actionId.equals(ActionManager.getInstance().getId(a))).findFirst().get();
  }

  /** The host runs an action: update, then the action itself; returns whether update enabled it. */
  private boolean perform(AnAction action, Object selected) {
    // Project and module are always given; selected items only when a node is passed.
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "ServicesViewToolbar", id ->
        CommonDataKeys.PROJECT.getName().equals(id) ? project
            : LangDataKeys.MODULE.getName().equals(id) ? module
            : ServiceViewActionUtils.SELECTED_ITEMS.getName().equals(id) && selected != null ? new Object[]{selected} : null);
    action.update(event);
    // Runs even when update disabled the action; the tests rely on this for Sync and Debug.
    action.actionPerformed(event);
    return event.getPresentation().isEnabled();
  }

  /**
   * Collects every text field in the component tree, depth first.
   */
  private static List<JTextField> textFields(Component c, List<JTextField> found) {
    if (c instanceof JTextField) {
      found.add((JTextField) c);
    } else if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        textFields(child, found);
      }
    }
    return found;
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // 30 s limit, checked every 50 ms.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
