package com.talnolio.javarebel.idea.plugin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.Test;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * The "JRebel Remote Servers" page builds, shows the configured servers, and applies an edit
 * (switching a server's synchronization off) back to the remoting configuration.
 */
public class RemoteServersConfigurableTest {

  @Test
  public void editedServerIsAppliedToTheConfiguration() throws Exception {
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.user.home.dir", home);
    System.setProperty("rebel.metadata.path", home);
    // The IDE's part: the IDE instance with the plug-in's application-level storage, as the startup makes it.
    new IdeInstance(new RebelSettingsService.IntellijIdeCommonStorage()) {
      @Override
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    };
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    server.setUrl(URI.create("http://127.0.0.1:8080/app"));
    server.setSyncEnabled(true);
    // The configuration is left with exactly one server, with synchronization on.
    IdeRemoting.getInstance().getConfigurations().replaceInstanceServers(Collections.singletonList(server));

    RemoteServersConfigurable page = new RemoteServersConfigurable("JRebel Remote Servers");
    JComponent component = page.createComponent();
    assertNotNull(component);
    // After reset the page holds the configuration as it stands, so there is nothing to apply.
    page.reset();
    assertFalse(page.isModified());

    JTable table = findTable(component);
    assertEquals(1, table.getModel().getRowCount());
    // Column 0 of the single row is the server's synchronization switch.
    table.getModel().setValueAt(Boolean.FALSE, 0, 0);
    assertTrue(page.isModified());
    page.apply();

    // apply writes the edit back, so the page matches the configuration again.
    assertFalse(page.isModified());
    assertFalse(IdeRemoting.getInstance().getConfigurations().getInstanceServers().get(0).isSyncEnabled());
  }

  private static JTable findTable(Component c) {
    if (c instanceof JTable) {
      return (JTable) c;
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        JTable t = findTable(child);
        if (t != null) {
          return t;
        }
      }
    }
    // null means there is no table, and the row count check then fails.
    return null;
  }
}
