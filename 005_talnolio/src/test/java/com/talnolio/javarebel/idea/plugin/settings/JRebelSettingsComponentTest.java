package com.talnolio.javarebel.idea.plugin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.EmbeddedAgents;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.TestIde;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings that plugin.xml registers (applicationConfigurable) open their Startup page, and
 * their About page shows the plug-in's and the second product's versions, each once with the copyright.
 */
public class JRebelSettingsComponentTest {

  private HttpServer backend;
  /**
   * These are the folders of the installed plug-in. setUp writes the jars there and tearDown
   * removes them.
   */
  private final File[] embeddedAgents = {new File(EmbeddedAgents.getGriffinAgentPath()), new File(EmbeddedAgents.getXRebelAgentPath())};

  @Before
  public void setUp() throws Exception {
    // The IDE's part: the installed plug-in's folder holds its embedded agents.
    for (File jar : embeddedAgents) {
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2026.1.0");
      // The second product's label shows this Specification-Version, which is the "4.1.0" expected
      // below.
      manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "4.1.0");
      // The folder may not exist yet.
      jar.getParentFile().mkdirs();
      new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }
    backend = TestIde.prepare();
  }

  @After
  public void tearDown() {
    backend.stop(0);
    for (File jar : embeddedAgents) {
      jar.delete();
      // Deleting the folder only succeeds once it is empty, and a false result is ignored.
      jar.getParentFile().delete();
    }
  }

  @Test
  public void startupAndAboutPagesOpen() {
    // This takes the first registered provider, so the plug-in's settings must be registered
    // first.
    ConfigurableProvider provider = new ExtensionPointName<ConfigurableProvider>("com.intellij.applicationConfigurable").getExtensionList().get(0);
    Map<String, Configurable> pages = new HashMap<>();
    for (Configurable page : ((Configurable.Composite) provider.createConfigurable()).getConfigurables()) {
      pages.put(page.getDisplayName(), page);
    }

    assertNotNull(pages.get("JRebel Startup").createComponent());
    List<String> versions = new ArrayList<>();
    findVersions(pages.get("About").createComponent(), versions);
    // The year is read at run time, so the expectation does not go stale.
    String copyright = ", \u00a9 " + Calendar.getInstance().get(Calendar.YEAR);
    // The order matters and each appears exactly once: the plug-in's version first, then the
    // second product's.
    assertEquals(Arrays.asList("Version " + JRebelIdeaPlugin.getVersion() + copyright, "Version 4.1.0" + copyright), versions);
  }

  /** Adds the texts of the labels that tell a version. */
  private static void findVersions(Component c, List<String> versions) {
    // Labels without text are skipped rather than failing.
    if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith("Version ")) {
      versions.add(((JLabel) c).getText());
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        findVersions(child, versions);
      }
    }
  }
}
