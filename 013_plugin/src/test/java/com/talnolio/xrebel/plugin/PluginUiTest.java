package com.talnolio.xrebel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In an Equinox runtime, the plug-in starts (agent jar copied out of the bundle, install id stored); on an SWT
 * display (Xvfb here) the launch tab's checkbox switches the agent on and off in a launch configuration (the GlassFish
 * tab's in a domain.xml), the welcome view opens and the server editor section shows and switches the server's agent;
 * in the workbench, the startup listener and the help menu command show the welcome view, and p2's uninstall event has
 * the plug-in clean up.
 */
public class PluginUiTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  @SuppressWarnings("unchecked")
  public void pluginStartsWithAgentJarAndInstallId() throws Exception {
    Map<String, String> started = (Map<String, String>) EclipseRuntime.get().call("PluginUiDriver", "started");

    File agentJar = new File(started.get("agentJar"));
    assertTrue(agentJar + " copied out", agentJar.isFile());
    // The agent jar is used from a copy under this plug-in's .plugins folder, not from inside the
    // bundle.
    assertTrue(agentJar.getPath(), agentJar.getPath().contains(".plugins/com.talnolio.xrebel.plugin/"));
    // The install id is kept under the home folder of the test's work area. The file holds exactly
    // the id, with nothing before or after it.
    File installId = new File(EclipseRuntime.work(), "home/.xrebel/.installid");
    assertEquals(started.get("installId"), new String(Files.readAllBytes(installId.toPath()), StandardCharsets.UTF_8));
    assertEquals("true", started.get("installed"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void launchTabCheckboxSwitchesAgent() throws Exception {
    File domain = new File(tmp.getRoot(), "glassfish/domains/domain1");
    new File(domain, "config").mkdirs();
    Files.write(new File(domain, "config/domain.xml").toPath(), ("<domain><configs><config name=\"server-config\"><java-config>"
        + "<jvm-options>-Xmx512m</jvm-options></java-config></config></configs></domain>").getBytes(StandardCharsets.UTF_8));
    Map<String, String> tab = (Map<String, String>) EclipseRuntime.get().call("PluginUiDriver", "launchTab", domain);

    assertEquals("XRebel", tab.get("name"));
    assertEquals("true", tab.get("image"));
    assertEquals("Enable XRebel agent", tab.get("checkbox"));
    // A new Java launch configuration starts unticked. Ticking appends " ${xrebel_args}" to "-ea",
    // and unticking takes it out again.
    assertEquals("false", tab.get("initial"));
    assertEquals("-ea ${xrebel_args}", tab.get("on"));
    assertEquals("-ea", tab.get("off"));
    // the GlassFish tab: unticked, the agent stays out of domain.xml through a later edit of the configuration
    assertEquals("true", tab.get("glassFishInitial"));
    // The driver edits the VM arguments after applying the unticked box. That edit must not bring
    // the agent back into domain.xml.
    assertFalse(tab.get("glassFishDomainXml"), tab.get("glassFishDomainXml").contains("javaagent"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void welcomeViewOpens() throws Exception {
    List<String> texts = (List<String>) EclipseRuntime.get().call("PluginUiDriver", "welcomeView");

    // The texts come in widget-tree order, so these indexes follow the view's layout.
    assertEquals("Welcome to XRebel!", texts.get(0));
    assertTrue(texts.toString(), texts.get(3).contains("Enable XRebel agent"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void serverEditorSectionShowsAndSwitchesAgent() throws Exception {
    Map<String, String> section = (Map<String, String>) EclipseRuntime.get().call("PluginUiDriver", "serverEditorSection");

    assertEquals("Enable XRebel agent", section.get("checkbox"));
    // a server's new launch configuration has the agent switched on
    assertEquals("true", section.get("selected"));
    // The driver unticked the box, so the stored attribute is false, and the VM arguments hold no
    // variable.
    assertEquals("false", section.get("enabled"));
    assertFalse(section.get("vmArgs"), section.get("vmArgs").contains("xrebel_args"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void startupShowsWelcomeViewAndHelpCommandBringsItBack() throws Exception {
    Map<String, String> workbench = (Map<String, String>) EclipseRuntime.get().call("PluginUiDriver", "workbench");

    assertEquals("true", workbench.get("shownAtStartup"));
    // The driver waits about ten seconds for each change of the view and reports false if the
    // change never comes.
    assertEquals("true", workbench.get("hidden"));
    assertEquals("true", workbench.get("shownByCommand"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void uninstallSwitchesAgentOffEverywhere() throws Exception {
    Map<String, String> uninstall = (Map<String, String>) EclipseRuntime.get().call("PluginUiDriver", "uninstall");

    assertEquals("true", uninstall.get("enabledBefore"));
    assertEquals("false", uninstall.get("installed"));
    // Read from the same configuration that was enabled before the uninstall events were
    // published.
    assertEquals("false", uninstall.get("enabledAfter"));
    assertEquals("true", uninstall.get("welcomeHidden"));
  }
}
