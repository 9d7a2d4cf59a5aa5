// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.table.AbstractTableModel;

public class ListTableModel<Item> extends AbstractTableModel {
    private ColumnInfo<Item, ?>[] columns;
    private List<Item> items;

    @SafeVarargs
    public ListTableModel(ColumnInfo<Item, ?>... columns) { this(columns, new ArrayList<>()); }
    public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items) {
        this.columns = columns;
        this.items = items;
    }

    public ColumnInfo<Item, ?>[] getColumnInfos() { return columns; }
    public List<Item> getItems() { return items; }
    public void setItems(List<Item> items) { this.items = items; fireTableDataChanged(); }
    public void addRow(Item item) { items.add(item); fireTableRowsInserted(items.size() - 1, items.size() - 1); }
    public void removeRow(int index) { items.remove(index); fireTableRowsDeleted(index, index); }
    public Item getItem(int row) { return items.get(row); }
    @Override public int getRowCount() { return items.size(); }
    @Override public int getColumnCount() { return columns.length; }
    @Override public String getColumnName(int column) { return columns[column].getName(); }
    @Override public Class<?> getColumnClass(int column) { return columns[column].getColumnClass(); }
    @Override public Object getValueAt(int row, int column) { return columns[column].valueOf(items.get(row)); }
    @Override public boolean isCellEditable(int row, int column) { return columns[column].isCellEditable(items.get(row)); }
    @Override @SuppressWarnings("unchecked")
    public void setValueAt(Object value, int row, int column) {
        ((ColumnInfo<Item, Object>) columns[column]).setValue(items.get(row), value);
        fireTableCellUpdated(row, column);
    }
}
