// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;

public class TableView<Item> extends JBTable {
    public TableView() { super(new ListTableModel<Item>()); }
    public TableView(ListTableModel<Item> model) { super(model); }

    @SuppressWarnings("unchecked")
    public ListTableModel<Item> getListTableModel() { return (ListTableModel<Item>) getModel(); }

    public Item getSelectedObject() {
        int row = getSelectedRow();
        return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
    }
}
