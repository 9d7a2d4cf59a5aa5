/*
 * Chooses what the module's JRebel remote server section shows. The constructor fetches the
 * module's explicit server list once; an empty list yields an italic message label, and a
 * non-empty one yields a checkbox table backed by ExplicitServersTableModel. The public methods
 * all delegate to the chosen wrapper, so callers treat both cases alike.
 */
package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.ScrollPaneFactory;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.awt.Component;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class ExplicitServersTableView {

  private final ExplicitServersComponentWrapper content;

  public ExplicitServersTableView(IdeModule module) {
    // Fetched only here, so later changes to the configured servers are not seen by this view.
    List<Pair<RemoteServerConfiguration, Boolean>> servers = IdeRemoting.getInstance().getConfigurations().getExplicitServersListForUI(module);
    if (servers.isEmpty()) {
      content = new NoExplicitServers();
    } else {
      content = new HasExplicitServers(servers);
    }
  }

  public Component getComponentForUI() {
    return content.createComponent();
  }

  public List<RemoteServerConfiguration> getSelectedServers() {
    return content.getSelectedServers();
  }

  public JComponent getDisableableComponent() {
    return content.getDisableableComponent();
  }

  /**
   * Gives the empty and non-empty cases one interface, so the outer class never branches again
   * after construction.
   */
  private interface ExplicitServersComponentWrapper {
    List<RemoteServerConfiguration> getSelectedServers();

    Component createComponent();

    JComponent getDisableableComponent();
  }

  private static class NoExplicitServers implements ExplicitServersComponentWrapper {

    private final JComponent component = new JLabel("<html>You have no JRebel remote servers configured. Add servers via Settings > JRebel > Remote Servers.</html>");

    private NoExplicitServers() {
      component.setFont(component.getFont().deriveFont(Font.ITALIC));
    }

    @Override
    public List<RemoteServerConfiguration> getSelectedServers() {
      // No table exists, so nothing can be selected.
      return Collections.emptyList();
    }

    @Override
    public Component createComponent() {
      // Returns the same label on every call.
      return component;
    }

    @Override
    public JComponent getDisableableComponent() {
      return component;
    }
  }

  private static class HasExplicitServers implements ExplicitServersComponentWrapper {

    private final ExplicitServersTableModel explicitServersTableModel;
    private final JComponent component;

    private HasExplicitServers(List<Pair<RemoteServerConfiguration, Boolean>> servers) {
      this.explicitServersTableModel = new ExplicitServersTableModel(servers);
      this.component = new ExplicitServersTable(explicitServersTableModel);
      this.component.setName("jrebel.servers.table");
    }

    @Override
    public List<RemoteServerConfiguration> getSelectedServers() {
      // Reflects the checkbox edits made in the table, read from the model's enabled map.
      return this.explicitServersTableModel.getEnabledServers();
    }

    @Override
    public Component createComponent() {
      // Builds a new scroll pane around the same table on each call.
      return ScrollPaneFactory.createScrollPane(this.component);
    }

    @Override
    public JComponent getDisableableComponent() {
      // Returns the table itself rather than its scroll pane, so callers can disable the
      // checkboxes directly.
      return this.component;
    }

  }
}
