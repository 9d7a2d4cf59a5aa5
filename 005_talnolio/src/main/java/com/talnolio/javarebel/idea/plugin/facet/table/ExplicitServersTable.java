package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.ColumnInfo;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The remote servers a module may be synchronized to, with a check box per server; renderers and
 * editors come from the model's column infos.
 */
public class ExplicitServersTable extends JBTable {

  private final ExplicitServersTableModel model;

  public ExplicitServersTable(ExplicitServersTableModel model) {
    super(model);
    this.model = model;
    // Columns cannot be dragged, but the index conversions below still map view columns to model
    // columns.
    getTableHeader().setReorderingAllowed(false);
    setShowGrid(false);
    setStriped(true);
  }

  @Override
  @SuppressWarnings("unchecked")
  public TableCellRenderer getCellRenderer(int row, int column) {
    // The row and column are view indices. They are converted to model indices so that sorting
    // still picks the right server and column info.
    ColumnInfo info = model.getColumnInfos()[convertColumnIndexToModel(column)];
    TableCellRenderer renderer = info.getRenderer(model.getServerAt(convertRowIndexToModel(row)));
    // If the column info has no renderer for this server, the table's default renderer for the
    // cell's class is used.
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @Override
  @SuppressWarnings("unchecked")
  public TableCellEditor getCellEditor(int row, int column) {
    ColumnInfo info = model.getColumnInfos()[convertColumnIndexToModel(column)];
    TableCellEditor editor = info.getEditor(model.getServerAt(convertRowIndexToModel(row)));
    // Editors fall back to the default in the same way.
    return editor != null ? editor : super.getCellEditor(row, column);
  }
}
