/*
 * Renders each module-table cell as a panel holding a name label and a pencil-icon label, and
 * tells whether a point in a cell lands on that pencil. One panel and its two labels are shared by
 * every cell and reconfigured on each render call. The default renderer is called only to work out
 * selection-aware colours, which are then copied onto the panel. isPointAtEditButton lays the same
 * panel out in the given cell bounds and hit-tests it, so it depends on that layout matching the
 * rendered cell.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.toolwindow.ModuleEntry;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class JRebelModulesTableCellRenderer extends DefaultTableCellRenderer {
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

    private JLabel moduleLabel = new JLabel();
    private JLabel myBundledLabel = new JLabel();

    private JPanel myPanel = new JPanel(new GridBagLayout());

    public JRebelModulesTableCellRenderer() {
        moduleLabel.setFont(UIUtil.getLabelFont());
        moduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
        myPanel.setBorder(EMPTY_BORDER);
        myBundledLabel.setIcon(RebelImage.EDIT_PENCIL.getIcon());
        myBundledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        myBundledLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        myBundledLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        moduleLabel.setOpaque(true);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        // With weights 10000 and 1, almost all spare width goes to the name label: of 100 spare
        // pixels the pencil label gets about 0.01. The pencil therefore stays at its preferred
        // size at the right edge.
        gbc.weightx = 10000;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        myPanel.add(moduleLabel, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1;
        myPanel.add(myBundledLabel, gbc);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        // The cast throws ClassCastException if the column's values are not ModuleEntry instances.
        ModuleEntry entry = (ModuleEntry) value;
        String moduleText;
        // GROUP_OPS is compared by identity and has no module to name, so its cell is blank with
        // the pencil hidden. Every other entry must return a non-null module.
        if (entry == ModuleEntry.GROUP_OPS) {
            moduleText = "";
            myBundledLabel.setVisible(false);
        } else {
            moduleText = (entry).getModule().getName();
            myBundledLabel.setVisible(true);

        }
        // The component the superclass returns is not shown. Only its foreground and background
        // are used, which reflect the selection state and the table's colours.
        Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        moduleLabel.setText(moduleText);
        Color fg = orig.getForeground();
        Color bg = orig.getBackground();
        // Unselected rows draw the pencil's text in light gray. Selected rows use the selection
        // foreground so the text stays readable on the selection background.
        Color grayedFg = isSelected ? fg : JBColor.LIGHT_GRAY;
        myPanel.setBackground(bg);
        moduleLabel.setBackground(bg);
        moduleLabel.setForeground(fg);
        myBundledLabel.setForeground(grayedFg);
        myPanel.setBorder(EMPTY_BORDER);

        return myPanel;
    }

    public boolean isPointAtEditButton(Rectangle area, Point point) {
        JComponent compo = getComponent(area, point);
        return compo == myBundledLabel;
    }

    // Lays the panel out within the cell bounds and returns the child at the given point
    private JComponent getComponent(Rectangle rect, Point point) {
        myPanel.setBounds(rect);
        myPanel.doLayout();
        // Converts from the caller's coordinate space to panel-local coordinates, which
        // getComponentAt expects. For example, a cell at (200,40) and a point at (290,50) give
        // (90,10).
        Point movedPoint = new Point(point.x - rect.x, point.y - rect.y);
        // When the point hits no child, the panel itself comes back, so isPointAtEditButton
        // returns false.
        return (JComponent) myPanel.getComponentAt(movedPoint);
    }
}
