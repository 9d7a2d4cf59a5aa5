/*
 * Backs a two-column Swing table of remote server configurations: column 0 is an editable enabled
 * checkbox and column 1 shows each server's name or URL. The constructor copies the given pairs
 * into an ordered row list and a map of enabled flags keyed by configuration. Reads go through
 * getValueAt, and edits go through setValueAt to the matching ColumnInfo, which writes the map.
 * getEnabledServers then reads that map back for the caller.
 */
package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.tuple.Pair;

public class ExplicitServersTableModel extends AbstractTableModel {

  /**
   * Row order: index i here is table row i, in the order the constructor received the pairs.
   */
  private final List<RemoteServerConfiguration> view = new ArrayList<>();
  /**
   * Enabled flag per configuration, keyed by its equals and hashCode, so two equal configurations
   * passed in share one flag and the later pair's value wins.
   */
  private final Map<RemoteServerConfiguration, Boolean> enablementBuffer = new HashMap<>();

  /**
   * The array position is the column index that getValueAt, getColumnName and setValueAt rely on:
   * 0 is enabled, 1 is server.
   */
  private ColumnInfo[] columns = new ColumnInfo[]{new EnabledColumnInfo(), new ServerColumnInfo()};

  public ExplicitServersTableModel(List<Pair<RemoteServerConfiguration, Boolean>> servers) {
    for(Pair<RemoteServerConfiguration, Boolean> server: servers) {
      view.add(server.getLeft());
      enablementBuffer.put(server.getLeft(), server.getRight());
    }
  }

  @Override
  public int getRowCount() {
    return view.size();
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  public ColumnInfo[] getColumnInfos() {
    return columns;
  }

  public RemoteServerConfiguration getServerAt(int modelRow) {
    return view.get(modelRow);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    RemoteServerConfiguration serverConfiguration = view.get(rowIndex);
    // Any column other than 1 is treated as the enabled column.
    if (columnIndex == 1) {
      return serverConfiguration.getNameOrUrl();
    } else {
      return enablementBuffer.get(serverConfiguration);
    }
  }

  @Override
  public String getColumnName(int columnIndex) {
    // The checkbox column gets an empty header, so only column 1 shows its "Server" title.
    if (columnIndex == 0) return "";
    return columns[columnIndex].getName();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // For column 0 this reaches EnabledColumnInfo.setValue, which stores the flag in the map;
    // firing the update makes the table repaint that cell.
    columns[columnIndex].setValue(view.get(rowIndex), aValue);
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == 0;
  }

  public List<RemoteServerConfiguration> getEnabledServers() {
    //get the list of all buffered servers that are enabled
    List<RemoteServerConfiguration> result = new ArrayList<>();
    // Iterates the HashMap, so the result follows hash order, not row order. Example: rows A
    // (true) and B (false); after the user ticks B, setValueAt(TRUE, 1, 0) stores true for B and
    // this returns both A and B.
    for (Map.Entry<RemoteServerConfiguration, Boolean> entry : enablementBuffer.entrySet()) {
      if (entry.getValue()) {
        result.add(entry.getKey());
      }
    }
    return result;
  }

  /**
   * Inner rather than static so it can read and write the outer enablementBuffer.
   */
  private class EnabledColumnInfo extends ColumnInfo<RemoteServerConfiguration, Boolean> {

    private EnabledColumnInfo() {
      super("Enabled");
    }

    public Boolean valueOf(RemoteServerConfiguration serverConf) {
      return enablementBuffer.get(serverConf);
    }

    public boolean isCellEditable(RemoteServerConfiguration serverConf) {
      return true;
    }

    public Class getColumnClass() {
      return Boolean.class;
    }

    public TableCellEditor getEditor(RemoteServerConfiguration serverConf) {
      return new BooleanTableCellEditor();
    }

    @Override
    public TableCellRenderer getRenderer(RemoteServerConfiguration serverConf) {
      return new BooleanTableCellRenderer();
    }

    public void setValue(RemoteServerConfiguration serverConf, Boolean value) {
      enablementBuffer.put(serverConf, value);
    }
  }

  /**
   * Static because it only reads the configuration passed to each method.
   */
  private static class ServerColumnInfo extends ColumnInfo<RemoteServerConfiguration, String> {
    private ServerColumnInfo() {
      super("Server");
    }

    public String valueOf(RemoteServerConfiguration serverConf) {
      return serverConf.getNameOrUrl();
    }

    @Override
    public TableCellRenderer getRenderer(RemoteServerConfiguration configuration) {
      return new DefaultTableCellRenderer();
    }

    public Comparator<RemoteServerConfiguration> getComparator() {
      // Orders rows by plain String comparison of name or URL, so the sort is case-sensitive.
      return (o1, o2) -> o1.getNameOrUrl().compareTo(o2.getNameOrUrl());
    }
  }

}
