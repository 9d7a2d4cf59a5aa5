package com.talnolio.javarebel.idea.plugin.facet.table;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The remote servers a module is synchronized to (read only): name and URL.
 */
public class InstanceServersTableModel extends AbstractTableModel {

  private static final String[] COLUMNS = {"Server", "URL"};

  private final List<RemoteServerConfiguration> servers;

  public InstanceServersTableModel(List<RemoteServerConfiguration> servers) {
    // Copied, so later changes to the caller's list cannot change the rows without a table event.
    this.servers = new ArrayList<>(servers);
  }

  @Override
  public int getRowCount() {
    return servers.size();
  }

  @Override
  public int getColumnCount() {
    return COLUMNS.length;
  }

  @Override
  public String getColumnName(int column) {
    return COLUMNS[column];
  }

  @Override
  public Object getValueAt(int row, int column) {
    RemoteServerConfiguration server = servers.get(row);
    // Column 0 shows the name or URL, and any other column shows the URL. A null URL is printed as
    // "null".
    return column == 0 ? server.getNameOrUrl() : String.valueOf(server.getUrl());
  }
}
