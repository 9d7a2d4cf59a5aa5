package com.talnolio.xrebel.plugin.it;

import com.talnolio.xrebel.plugin.XRebelPlugin;
import com.talnolio.xrebel.plugin.ui.GlassfishXRebelTab;
import com.talnolio.xrebel.plugin.ui.XRebelServerEditorSection;
import com.talnolio.xrebel.plugin.ui.WorkbenchHelper;
import com.talnolio.xrebel.plugin.ui.XRebelTab;
import com.talnolio.xrebel.plugin.ui.welcome.WelcomeManager;
import com.talnolio.xrebel.plugin.ui.welcome.WelcomeView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.ui.editor.ServerEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.equinox.internal.p2.engine.CommitOperationEvent;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/** The plug-in started, and its launch tab, welcome view and server editor section on an SWT display. */
public class PluginUiDriver {

  /**
   * The plug-in's state as strings: the install id, the copied agent jar and the workspace and
   * install flags.
   */
  public static Map<String, String> started() throws Exception {
    XRebelPlugin plugin = Servers.plugin();
    Map<String, String> result = new HashMap<String, String>();
    result.put("installId", plugin.getInstallationId());
    result.put("agentJar", plugin.getAgent().getAgentLocation().getAbsolutePath());
    result.put("newWorkspace", String.valueOf(plugin.isNewWorkspace()));
    result.put("installed", String.valueOf(plugin.isInstalled()));
    return result;
  }

  /**
   * Depth-first, parent before children, so get(0) is the first matching widget in tree order. The
   * same list is filled and returned.
   */
  private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
    if (type.isInstance(control)) {
      found.add(type.cast(control));
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        find(child, type, found);
      }
    }
    return found;
  }

  /**
   * In SWT, setSelection fires no Selection event, so the listeners are notified by hand with an
   * empty event.
   */
  private static void click(Button checkbox, boolean selected) {
    checkbox.setSelection(selected);
    checkbox.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * The launch tab's checkbox switched on and then off, each applied to a Java application's launch configuration;
   * then the GlassFish tab's checkbox switched off for a GlassFish server whose domain is <code>domainDir</code>,
   * applied, and the configuration edited once more.
   */
  public static Map<String, String> launchTab(File domainDir) throws Exception {
    // SWT widgets may only be made and touched on the display's thread, so the work runs through
    // TestWorkbench.sync.
    return TestWorkbench.sync(() -> launchTabOnUiThread(domainDir));
  }

  private static Map<String, String> launchTabOnUiThread(File domainDir) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    // Disposed in the finally block, which also disposes every control made on it.
    Shell shell = new Shell(Display.getDefault());
    try {
      XRebelTab tab = new XRebelTab();
      tab.createControl(shell);
      result.put("name", tab.getName());
      result.put("image", String.valueOf(tab.getImage() != null));
      // The first Button in the shell is the tab's checkbox.
      Button checkbox = find(shell, Button.class, new ArrayList<Button>()).get(0);
      result.put("checkbox", checkbox.getText());

      ILaunchConfigurationWorkingCopy wc = Servers.javaApplication("tab-app");
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-ea");
      // The tab is read from the configuration before any click, so "initial" is the stored state.
      tab.initializeFrom(wc);
      result.put("initial", String.valueOf(checkbox.getSelection()));
      click(checkbox, true);
      // The tab writes its state into the working copy, and only the save makes the plug-in's
      // listener act on it.
      tab.performApply(wc);
      ILaunchConfiguration saved = wc.doSave();
      result.put("on", saved.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));

      // The same tab and checkbox go on to switch the saved configuration off.
      wc = saved.getWorkingCopy();
      click(checkbox, false);
      tab.performApply(wc);
      result.put("off", wc.doSave().getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
      tab.dispose();

      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("glassfish.domainpath", domainDir.getAbsolutePath());
      IServer server = Servers.create("org.glassfish.jst.server.test", domainDir.getParentFile().getParent(), attributes);
      ILaunchConfiguration config = Servers.launchConfigurationOf(server);
      // A composite of its own, so the search finds the GlassFish tab's checkbox and not the first
      // tab's.
      Composite glassFishParent = new Composite(shell, SWT.NONE);
      GlassfishXRebelTab glassFishTab = new GlassfishXRebelTab();
      glassFishTab.createControl(glassFishParent);
      Button glassFishCheckbox = find(glassFishParent, Button.class, new ArrayList<Button>()).get(0);
      // This configuration was just created with the agent on, so the box starts ticked.
      glassFishTab.initializeFrom(config);
      result.put("glassFishInitial", String.valueOf(glassFishCheckbox.getSelection()));
      wc = config.getWorkingCopy();
      click(glassFishCheckbox, false);
      glassFishTab.performApply(wc);
      // After the unticked state is saved, an unrelated edit is saved too. domain.xml is read only
      // after both.
      wc = wc.doSave().getWorkingCopy();
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-ea");
      wc.doSave();
      result.put("glassFishDomainXml", new String(Files.readAllBytes(new File(domainDir, "config/domain.xml").toPath()), StandardCharsets.UTF_8));
      glassFishTab.dispose();
    } finally {
      shell.dispose();
    }
    return result;
  }

  /**
   * The welcome view's content: its texts.
   */
  public static List<String> welcomeView() throws Exception {
    return TestWorkbench.sync(PluginUiDriver::welcomeViewOnUiThread);
  }

  private static List<String> welcomeViewOnUiThread() throws Exception {
    Shell shell = new Shell(Display.getDefault());
    try {
      new WelcomeView().createPartControl(shell);
      List<String> texts = new ArrayList<String>();
      for (StyledText text : find(shell, StyledText.class, new ArrayList<StyledText>())) {
        texts.add(text.getText());
      }
      return texts;
    } finally {
      shell.dispose();
    }
  }

  /**
   * The server editor section of a Tomcat server: the state of its checkbox, then the server's launch configuration
   * after the checkbox is switched off.
   */
  public static Map<String, String> serverEditorSection() throws Exception {
    return TestWorkbench.sync(PluginUiDriver::serverEditorSectionOnUiThread);
  }

  private static Map<String, String> serverEditorSectionOnUiThread() throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    final IServer server = Servers.create("org.eclipse.jst.server.test", "/tmp/tomcat", new HashMap<String, String>());
    final IServerWorkingCopy serverWorkingCopy = server.createWorkingCopy();
    // Adapts to the server working copy only. Any other adapter request gets null.
    final IEditorInput input = new IEditorInput() {
      public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(serverWorkingCopy) ? adapter.cast(serverWorkingCopy) : null;
      }
      public boolean exists() {
        return true;
      }
      public ImageDescriptor getImageDescriptor() {
        return null;
      }
      public String getName() {
        return server.getName();
      }
      public IPersistableElement getPersistable() {
        return null;
      }
      public String getToolTipText() {
        return getName();
      }
    };
    // A bare editor part whose init only stores the site and the input. Saving and drawing do
    // nothing.
    final ServerEditorPart part = new ServerEditorPart() {
      public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
        setSite(site);
        setInput(editorInput);
      }
      public void doSave(IProgressMonitor monitor) {
      }
      public void doSaveAs() {
      }
      public boolean isDirty() {
        return false;
      }
      public boolean isSaveAsAllowed() {
        return false;
      }
      public void createPartControl(Composite parent) {
      }
      public void setFocus() {
      }
    };
    // The site answers getPart with the part and null to everything else. A method with a
    // primitive result would throw a NullPointerException here.
    IEditorSite site = (IEditorSite) Proxy.newProxyInstance(PluginUiDriver.class.getClassLoader(), new Class<?>[] {IEditorSite.class},
        (proxy, method, args) -> "getPart".equals(method.getName()) ? part : null);
    part.init(site, input);

    Shell shell = new Shell(Display.getDefault());
    XRebelServerEditorSection section = new XRebelServerEditorSection();
    try {
      section.init(site, input);
      section.createSection(shell);
      List<Button> buttons = find(shell, Button.class, new ArrayList<Button>());
      Button checkbox = buttons.get(0);
      result.put("checkbox", checkbox.getText());
      result.put("selected", String.valueOf(checkbox.getSelection()));

      // The click alone must change the launch configuration. Nothing is saved through the editor.
      click(checkbox, false);
      // With false, an existing configuration is looked up and none is created.
      ILaunchConfiguration config = server.getLaunchConfiguration(false, null);
      // Defaults to true, so a missing attribute would read as still enabled.
      result.put("enabled", String.valueOf(config.getAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, true)));
      result.put("vmArgs", config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
    } finally {
      section.dispose();
      shell.dispose();
    }
    return result;
  }

  /**
   * findView gives null while the view is not shown.
   */
  private static boolean welcomeViewShown() throws Exception {
    return TestWorkbench.sync(() -> WorkbenchHelper.getWorkbenchPage().findView(WelcomeView.class.getName()) != null);
  }

  /**
   * Polls up to 100 times, 100 ms apart (about ten seconds), then checks once more. Gives false
   * rather than throwing if the state never comes.
   */
  private static boolean waitForWelcomeView(boolean shown) throws Exception {
    for (int i = 0; i < 100 && welcomeViewShown() != shown; i++) {
      Thread.sleep(100);
    }
    return welcomeViewShown() == shown;
  }

  /**
   * The workbench started: the startup listener shows the welcome view in a new workspace; closed, it comes back
   * through the help menu command.
   */
  public static Map<String, String> workbench() throws Exception {
    TestWorkbench.ensureRunning();
    Map<String, String> result = new HashMap<String, String>();
    result.put("shownAtStartup", String.valueOf(TestWorkbench.welcomeViewShownAtStartup));
    // The view changes later, so the result comes from waiting for it.
    WelcomeManager.hide();
    result.put("hidden", String.valueOf(waitForWelcomeView(false)));
    // The help menu command is run by its id on the display's thread, with no triggering event.
    TestWorkbench.sync(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
        .executeCommand("com.talnolio.xrebel.plugin.commands.welcome", null));
    result.put("shownByCommand", String.valueOf(waitForWelcomeView(true)));
    return result;
  }

  /**
   * p2 uninstalls the plug-in: its clean-up switches the agent off in every launch configuration, closes the
   * welcome view and marks the plug-in uninstalled. The plug-in is started again afterwards.
   */
  public static Map<String, String> uninstall() throws Exception {
    TestWorkbench.ensureRunning();
    Map<String, String> result = new HashMap<String, String>();
    IServer server = Servers.create("org.eclipse.jst.server.test", "/tmp/tomcat", new HashMap<String, String>());
    ILaunchConfiguration config = Servers.launchConfigurationOf(server);
    // Defaults to false, so only a stored true counts as enabled before.
    result.put("enabledBefore", String.valueOf(config.getAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, false)));
    // The view is shown first, so its closing by the clean-up can be seen.
    WelcomeManager.show();
    waitForWelcomeView(true);

    BundleContext context = FrameworkUtil.getBundle(PluginUiDriver.class).getBundleContext();
    // The running p2 agent, the service registered with agent.current=true.
    ServiceReference<?> agentRef = context.getServiceReferences(IProvisioningAgent.class.getName(), "(agent.current=true)")[0];
    IProvisioningAgent agent = (IProvisioningAgent) context.getService(agentRef);
    IProvisioningEventBus bus = (IProvisioningEventBus) agent.getService(IProvisioningEventBus.SERVICE_NAME);
    // The proxies answer only the named method, plus toString. Here the profile's id is "test" and
    // the unit's id is this plug-in's.
    IProfile profile = proxy(IProfile.class, "getProfileId", "test");
    IInstallableUnit unit = proxy(IInstallableUnit.class, "getId", XRebelPlugin.PLUGIN_ID);
    // The unit's uninstall event is published before the commit event. The clean-up is checked
    // only after both.
    bus.publishEvent(new InstallableUnitEvent("uninstall", false, profile, unit, InstallableUnitEvent.UNINSTALL, null));
    bus.publishEvent(new CommitOperationEvent(profile, null, null, proxy(IEngine.class, "toString", "engine")));
    // The clean-up does not finish within publishEvent, so isInstalled is polled for up to about
    // ten seconds.
    for (int i = 0; i < 100 && XRebelPlugin.getDefault().isInstalled(); i++) {
      Thread.sleep(100);
    }
    result.put("installed", String.valueOf(XRebelPlugin.getDefault().isInstalled()));
    // Defaults to true, so only a stored false counts as switched off.
    result.put("enabledAfter", String.valueOf(config.getAttribute(XRebelPlugin.XR_CONFIG_IS_ENABLED, true)));
    result.put("welcomeHidden", String.valueOf(waitForWelcomeView(false)));

    Bundle bundle = FrameworkUtil.getBundle(XRebelPlugin.class);
    // A transient stop and start restarts the plug-in for the tests that follow, without changing
    // its persistent start setting.
    bundle.stop(Bundle.STOP_TRANSIENT);
    bundle.start(Bundle.START_TRANSIENT);
    return result;
  }

  /**
   * The proxy returns value for the named method and value.toString() for toString. Every other
   * method gives null, and one with a primitive result would throw.
   */
  private static <T> T proxy(Class<T> type, String method, Object value) {
    return type.cast(Proxy.newProxyInstance(PluginUiDriver.class.getClassLoader(), new Class<?>[] {type},
        (proxy, m, args) -> m.getName().equals(method) ? value : m.getName().equals("toString") ? value.toString() : null));
  }
}
