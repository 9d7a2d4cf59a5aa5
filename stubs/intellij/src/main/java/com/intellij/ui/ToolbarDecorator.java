// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A component with add/remove/edit buttons; the buttons' runnables are kept in the fields callers read. */
public class ToolbarDecorator {
    private final JComponent component;
    protected AnActionButtonRunnable myAddAction;
    protected AnActionButtonRunnable myRemoveAction;
    protected AnActionButtonRunnable myEditAction;
    protected final List<AnActionButton> myExtraActions = new ArrayList<>();
    protected boolean upDownActions = true;

    protected ToolbarDecorator(JComponent component) { this.component = component; }

    public static ToolbarDecorator createDecorator(JComponent component) { return new ToolbarDecorator(component); }

    public ToolbarDecorator setAddAction(AnActionButtonRunnable action) { myAddAction = action; return this; }
    public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { myRemoveAction = action; return this; }
    public ToolbarDecorator setEditAction(AnActionButtonRunnable action) { myEditAction = action; return this; }
    public ToolbarDecorator addExtraAction(AnActionButton action) { myExtraActions.add(action); return this; }
    public ToolbarDecorator disableUpDownActions() { upDownActions = false; return this; }

    /**
     * No toolbar is built, so the add, remove, edit and extra actions are never shown or run,
     * unlike the IDE's decorator.
     */
    public JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }
}
