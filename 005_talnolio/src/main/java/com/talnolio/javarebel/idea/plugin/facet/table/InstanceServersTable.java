/*
 * Configures a JBTable for instance servers with zero column margin, no grid lines, striped rows
 * and row selection turned off.
 */
package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.table.JBTable;

public class InstanceServersTable extends JBTable {

  public InstanceServersTable(InstanceServersTableModel instanceServersTableModel) {
    super(instanceServersTableModel);
    getColumnModel().setColumnMargin(0);
    setShowGrid(false);
    setStriped(true);
    setRowSelectionAllowed(false);
  }

}
