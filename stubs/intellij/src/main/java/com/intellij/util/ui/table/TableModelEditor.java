// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.ui.table;

import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.TableView;
import com.intellij.util.Function;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

/** A table of items with add, edit and remove; editing goes through the item editor. */
public class TableModelEditor<T> {
    private final TableView<T> table;
    private final ToolbarDecorator toolbarDecorator;
    private final ItemEditor<T> itemEditor;
    private final ListTableModel<T> model;

    public TableModelEditor(List<T> items, ColumnInfo<T, ?>[] columns, ItemEditor<T> itemEditor, String emptyText) {
        this.itemEditor = itemEditor;
        this.model = new ListTableModel<>(columns, new ArrayList<>(items));
        this.table = new TableView<>(model);
        this.toolbarDecorator = ToolbarDecorator.createDecorator(table)
            .setAddAction(button -> add())
            .setRemoveAction(button -> {
                int row = table.getSelectedRow();
                if (row >= 0) model.removeRow(table.convertRowIndexToModel(row));
            })
            .setEditAction(button -> edit());
    }

    /**
     * Without a dialog editor set to add by dialog, this stub adds nothing; the real editor adds a
     * new row for in-place editing.
     */
    private void add() {
        if (itemEditor instanceof DialogItemEditor && ((DialogItemEditor<T>) itemEditor).isUseDialogToAdd()) {
            try {
                T item = itemEditor.getItemClass().getDeclaredConstructor().newInstance();
                ((DialogItemEditor<T>) itemEditor).edit(item, newItem -> { model.addRow(newItem); return newItem; }, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void edit() {
        T item = table.getSelectedObject();
        if (item != null && itemEditor instanceof DialogItemEditor) {
            ((DialogItemEditor<T>) itemEditor).edit(item, edited -> { model.fireTableDataChanged(); return edited; }, false);
        }
    }

    public TableModelEditor<T> disableUpDownActions() { toolbarDecorator.disableUpDownActions(); return this; }
    public JComponent createComponent() { return toolbarDecorator.createPanel(); }
    public ListTableModel<T> getModel() { return model; }
    public void reset(List<T> items) { model.setItems(new ArrayList<>(items)); }
    /**
     * Returns the model's own list; this stub never calls clone or applyEdited, as the real editor
     * does.
     */
    public List<T> apply() { return model.getItems(); }

    public interface ItemEditor<T> {
        Class<? extends T> getItemClass();
        T clone(T item, boolean forInPlaceEditing);
        default void applyEdited(T oldItem, T newItem) {}
        default boolean isRemovable(T item) { return true; }
    }

    public interface DialogItemEditor<T> extends ItemEditor<T> {
        void edit(T item, Function<? super T, ? extends T> mutator, boolean isAdd);
        default boolean isEditable(T item) { return true; }
        default boolean isUseDialogToAdd() { return false; }
    }

    public abstract static class EditableColumnInfo<Item, Aspect> extends ColumnInfo<Item, Aspect> {
        public EditableColumnInfo(String name) { super(name); }
        public EditableColumnInfo() { super(""); }
        @Override public boolean isCellEditable(Item item) { return true; }
    }
}
