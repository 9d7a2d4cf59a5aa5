// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class AnAction {
    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
    private final Presentation templatePresentation = new Presentation();
    private ShortcutSet shortcutSet;

    public AnAction() {}
    public AnAction(Icon icon) { templatePresentation.setIcon(icon); }
    public AnAction(String text) { templatePresentation.setText(text); }
    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() { return templatePresentation; }
    public final String getTemplateText() { return templatePresentation.getText(); }
    public abstract void actionPerformed(AnActionEvent e);
    public void update(AnActionEvent e) {}
    public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }
    /**
     * Only stores the set; the component is ignored, so no key binding is installed, unlike the
     * platform.
     */
    public final void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) { this.shortcutSet = shortcutSet; }
    public ShortcutSet getShortcutSet() { return shortcutSet; }
    public boolean isDumbAware() { return this instanceof com.intellij.openapi.project.DumbAware; }
    @Override public String toString() { return String.valueOf(templatePresentation.getText()); }
}
