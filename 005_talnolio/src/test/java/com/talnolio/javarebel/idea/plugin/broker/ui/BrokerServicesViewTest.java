package com.talnolio.javarebel.idea.plugin.broker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.execution.services.ServiceViewProvidingContributor;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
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
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModuleNode;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetType;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteModuleCache;
import com.talnolio.javarebel.idea.plugin.settings.IntellijJRebelClientAdapter;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.backend.Backend;
import stubs.backend.RemotingSyncHandler;
import stubs.broker.Broker;

/**
 * I6: in the Services view that plugin.xml registers, a broker (the stand-in) is added and connected, shows its zone,
 * JVM and module, a module is synchronized through the broker's HTTP gateway, and a debugger attaches to the JVM
 * through the debugger proxy. The stand-in broker holds no licence, so Sync and Debug stay disabled; the test runs
 * them behind that check.
 */
public class BrokerServicesViewTest {

  private static final String TOKEN = "token-1";

  private HttpServer backend;
  private Broker broker;
  private Process debuggee;
  private ProjectImpl project;
  private ModuleImpl module;
  private volatile VirtualMachine attached;

  @Before
  public void setUp() throws Exception {
    File home = Files.createTempDirectory("rebel-home").toFile();
    System.setProperty("rebel.user.home.dir", home.getPath());
    System.setProperty("rebel.metadata.path", home.getPath());
    System.setProperty("rebel.ide.broker.connect_on_startup", "false");
    backend = Backend.start(0);
    // The plug-in's start asks the plug-in repository for a newer version: here the backend stand-in.
    System.setProperty("rebel.ide.plugins_url", "http://127.0.0.1:" + backend.getAddress().getPort());
    broker = Broker.start(0, TOKEN);
    debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
        "-cp", System.getProperty("java.class.path"), Debuggee.class.getName()).redirectErrorStream(true).start();
    int debugPort = Integer.parseInt(new BufferedReader(new InputStreamReader(debuggee.getInputStream())).readLine().replaceAll("\\D", ""));

    // The IDE's part: the client adapter and IDE instance as the start makes them, an external agent jar in the
    // settings, the facet type, the project and a module with remote server support switched on by the plug-in's
    // action, the debug executor and the debugger.
    IntellijJRebelClientAdapter.init();
    File agentJar = new File(home, "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
    new JarOutputStream(new FileOutputStream(agentJar), manifest).close();
    RebelSettingsService.getInstance().setGriffin(false);
    RebelSettingsService.getInstance().setJavaRebelPath(agentJar.getPath());
    new IdeInstance(new RebelSettingsService.IntellijIdeCommonStorage()) {
      @Override
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    };
    if (FacetTypeRegistry.getInstance().findFacetType(JRebelFacet.ID) == null) {
      Constructor<JRebelFacetType> constructor = JRebelFacetType.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      FacetTypeRegistry.getInstance().registerFacetType(constructor.newInstance());
    }
    registerActions("BrokerToolbar");
    registerActions("JRebelModuleMenu");
    if (ExecutorRegistry.getInstance().getExecutorById(DefaultDebugExecutor.EXECUTOR_ID) == null) {
      ExecutorRegistry.getInstance().registerExecutor(new DefaultDebugExecutor());
    }
    ProgramRunner.PROGRAM_RUNNER_EP.registerExtension(new RemoteDebugger());
    project = new ProjectImpl("app", home.getPath());
    ProjectManager.getInstance().projectOpened(project);
    File root = new File(home, "shop");
    File classes = new File(root, "target/classes");
    assertTrue(new File(root, "src/main/java").mkdirs() && new File(classes, "shop").mkdirs());
    Files.write(new File(classes, "shop/Cart.class").toPath(), new byte[]{(byte) 0xCA, (byte) 0xFE});
    module = new ModuleImpl("shop", project, new File(root, "shop.iml").getPath());
    module.getRootManager().addContentRoot(new LocalVirtualFile(root));
    module.getService(CompilerModuleExtension.class).setCompilerOutputPath(new LocalVirtualFile(classes));
    ModuleManager.getInstance(project).addModule(module);
    perform("GenerateRebelRemote", null);
    String remoteId = IntellijRemoteModuleCache.getCached(module).getConf().getRemoteId();

    // The JVM behind the broker: its sync goes to the backend's remote end, its debugger port is the child JVM's; it
    // also runs a module that the project does not hold.
    broker.addJvm("dev", "shop-jvm", URI.create("http://127.0.0.1:" + backend.getAddress().getPort() + "/"), debugPort, remoteId, "billing");
  }

  @After
  public void tearDown() {
    ShowSettingsUtil.setUser(component -> true);
    if (attached != null) {
      attached.dispose();
    }
    BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
    new ArrayList<>(service.getBrokers()).forEach(service::deleteBroker);
    ProjectManager.getInstance().closeProject(project);
    debuggee.destroy();
    broker.stop();
    backend.stop(0);
    System.clearProperty("rebel.ide.broker.connect_on_startup");
    System.clearProperty("rebel.ide.plugins_url");
  }

  @Test
  public void brokerIsAddedConnectedListedSyncedAndDebuggedThroughItsProxies() throws Exception {
    ServiceViewContributor<?> view = (ServiceViewContributor<?>) Class.forName(
        ((Element) pluginXml().getElementsByTagName("serviceViewContributor").item(0)).getAttribute("implementation"))
        .getDeclaredConstructor().newInstance();
    assertTrue(children(view).isEmpty());

    // Add Broker: the user types the stand-in's URL and the token into the dialog.
    ShowSettingsUtil.setUser(component -> {
      List<JTextField> fields = textFields(component, new ArrayList<>());
      for (JTextField field : fields) {
        field.setText("rebel.field.server.url".equals(field.getName()) ? "http://127.0.0.1:" + broker.getPort() : TOKEN);
      }
      return true;
    });
    perform("BrokerAdd", null);
    await(() -> children(view).size() == 1);
    AbstractTreeNode<?> brokerNode = children(view).get(0);
    assertEquals(ConnectionStatus.DISCONNECTED, service().getBrokers().iterator().next().getConnectionState());

    perform("BrokerConnect", brokerNode);
    await(() -> !children(view, brokerNode).isEmpty());
    assertEquals(ConnectionStatus.CONNECTED, service().getBrokers().iterator().next().getConnectionState());
    AbstractTreeNode<?> zoneNode = children(view, brokerNode).get(0);
    AbstractTreeNode<?> jvmNode = children(view, brokerNode, zoneNode).get(0);
    List<AbstractTreeNode<?>> moduleNodes = children(view, brokerNode, zoneNode, jvmNode);
    AbstractTreeNode<?> moduleNode = moduleNodes.get(0);
    String remoteId = IntellijRemoteModuleCache.getCached(module).getConf().getRemoteId();
    assertEquals("dev shop-jvm [" + remoteId + ", billing]", zoneNode + " " + jvmNode + " " + moduleNodes);

    // Unlicensed broker: Sync and Debug are disabled; the host runs them behind that check.
    assertFalse(perform("BrokerSync", moduleNode));
    RemoteServerModule remoteModule = ((RemoteServerModuleNode) moduleNode).getModule();
    await(() -> remoteModule.getModuleSyncState(project) == RemoteServerModule.ModuleSyncState.SYNC_SUCCESS);
    RemotingSyncHandler.Batch batch = RemotingSyncHandler.BATCHES.get(RemotingSyncHandler.BATCHES.size() - 1);
    assertEquals(remoteId, batch.moduleId);
    assertTrue(batch.entries.toString(), batch.entries.contains("fileModified/classpath/shop/Cart.class"));

    assertFalse(perform("BrokerDebug", jvmNode));
    assertNotNull(attached);
    assertEquals(1, attached.classesByName(Debuggee.class.getName()).size());
  }

  /** The JVM behind the broker that the debugger attaches to. */
  public static class Debuggee {
    public static void main(String[] args) throws InterruptedException {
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
      arguments.get("timeout").setValue("20000");
      try {
        attached = socketAttach.attach(arguments);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static BrokerService service() {
    return ApplicationManager.getApplication().getService(BrokerService.class);
  }

  /** The host shows the tree: the contributor's services, then each node's children, each with its presentation. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<AbstractTreeNode<?>> children(ServiceViewContributor<?> view, AbstractTreeNode<?>... path) {
    List<?> services = view.getServices(project);
    List<AbstractTreeNode<?>> nodes = new ArrayList<>();
    ServiceViewContributor parent = view;
    for (int depth = 0; ; depth++) {
      nodes.clear();
      Object next = null;
      for (Object service : services) {
        parent.getServiceDescriptor(project, service).getPresentation();
        AbstractTreeNode<?> node = ((ServiceViewProvidingContributor<?, AbstractTreeNode<?>>) service).asService();
        node.update();
        nodes.add(node);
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

  /** The host runs an action from the view: update, then the action itself; returns whether update enabled it. */
  private boolean perform(String actionId, Object selected) {
    AnAction action = ActionManager.getInstance().getAction(actionId);
    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "ServicesViewToolbar", id ->
        CommonDataKeys.PROJECT.getName().equals(id) ? project
            : LangDataKeys.MODULE.getName().equals(id) ? module
            : ServiceViewActionUtils.SELECTED_ITEMS.getName().equals(id) && selected != null ? new Object[]{selected} : null);
    action.update(event);
    action.actionPerformed(event);
    return event.getPresentation().isEnabled();
  }

  /** The host's part: the actions of a plugin.xml group are created and registered under their ids, and the group. */
  private static void registerActions(String groupId) throws Exception {
    NodeList groups = pluginXml().getElementsByTagName("group");
    for (int i = 0; i < groups.getLength(); i++) {
      Element group = (Element) groups.item(i);
      if (group.getAttribute("id").equals(groupId)) {
        DefaultActionGroup actions = new DefaultActionGroup();
        NodeList children = group.getElementsByTagName("action");
        for (int k = 0; k < children.getLength(); k++) {
          Element a = (Element) children.item(k);
          AnAction action = (AnAction) Class.forName(a.getAttribute("class")).getDeclaredConstructor().newInstance();
          ActionManager.getInstance().registerAction(a.getAttribute("id"), action);
          actions.add(action);
        }
        ActionManager.getInstance().registerAction(groupId, actions);
      }
    }
  }

  private static Document pluginXml() throws Exception {
    try (InputStream in = BrokerServicesViewTest.class.getResourceAsStream("/META-INF/plugin.xml")) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
  }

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
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
