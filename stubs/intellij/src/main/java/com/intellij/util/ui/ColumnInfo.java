// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
    public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];
    private String name;

    public ColumnInfo(String name) { this.name = name; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public abstract Aspect valueOf(Item item);
    public void setValue(Item item, Aspect value) {}
    public boolean isCellEditable(Item item) { return false; }
    public Class<?> getColumnClass() { return String.class; }
    public TableCellRenderer getRenderer(Item item) { return null; }
    public TableCellEditor getEditor(Item item) { return null; }
    public String getTooltipText() { return null; }
    public int getWidth(javax.swing.JTable table) { return -1; }
    public java.util.Comparator<Item> getComparator() { return null; }
}
