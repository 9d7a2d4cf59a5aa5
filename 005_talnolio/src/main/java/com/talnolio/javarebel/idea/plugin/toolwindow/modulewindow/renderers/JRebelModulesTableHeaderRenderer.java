/*
 * Supplies a single fixed component as a table column's header: either a component the caller
 * passes in, or a panel with a centred icon and a given tooltip. Both constructors give it the
 * caption background and a grid-line border. Each render call ignores the value and selection,
 * sizes that one component to the column's header rectangle, lays it out and returns it.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class JRebelModulesTableHeaderRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 5299879423967637253L;

    /**
     * Only the bottom and right edges get a 1-pixel line in the table grid colour, so neighbouring
     * header cells are separated without doubled lines.
     */
    private static final Border CAPTION_BORDER = BorderFactory.createMatteBorder(0, //top
            0, //left
            1, //bottom
            1, // right
            UIUtil.getTableGridColor());

    //custom header renderer
    private final JComponent customCompo;
    private final String tooltip;


    public JRebelModulesTableHeaderRenderer(@NotNull JComponent compo) {
        customCompo = compo;
        customCompo.setBackground(getColorCaptionBackground());
        customCompo.setBorder(CAPTION_BORDER);
        // The tooltip is read once here, so later changes to the component's tooltip are not
        // picked up.
        tooltip = customCompo.getToolTipText();
    }

    public JRebelModulesTableHeaderRenderer(@NotNull Icon icon, @NotNull final String tooltip) {
        final JPanel panel = new JPanel(new BorderLayout(2, 2));
        final JLabel someLabel = new JLabel(icon);
        someLabel.setOpaque(false);
        someLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(someLabel, BorderLayout.CENTER);
        panel.setBackground(getColorCaptionBackground());
        customCompo = panel;
        customCompo.setBorder(CAPTION_BORDER);
        this.tooltip = tooltip;
    }

    @Override
    public Dimension getPreferredSize() {
        return customCompo == null ? super.getPreferredSize() : customCompo.getPreferredSize();
    }

    @Override
    public String getToolTipText() {
        return tooltip;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table,
            final Object value,
            final boolean isSelected,
            final boolean hasFocus,
            final int row,
            final int column) {
        // Taking the size from the header rectangle makes the component fill the column exactly,
        // and it follows the column's width after a resize.
        final Rectangle rect = table.getTableHeader().getHeaderRect(column);
        customCompo.setSize(rect.width, rect.height);
        customCompo.doLayout();
        return customCompo;
    }

    @NotNull
    private Color getColorCaptionBackground() {
        // JBColor uses the first value under a light theme and the second under a dark one. A new
        // instance is created on each call.
        return new JBColor(0xF2F2F2, 0x414145);
    }

}
