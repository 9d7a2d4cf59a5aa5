// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer {
    public BooleanTableCellRenderer() { setHorizontalAlignment(SwingConstants.CENTER); }
    /**
     * isSelected and hasFocus are ignored, so selected rows keep the plain background, unlike the
     * IDE's renderer.
     */
    @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setSelected(Boolean.TRUE.equals(value));
        return this;
    }
}
