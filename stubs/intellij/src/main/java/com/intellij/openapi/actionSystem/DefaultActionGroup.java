// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {}
    public DefaultActionGroup(AnAction... actions) { for (AnAction a : actions) add(a); }
    public DefaultActionGroup(String name, boolean popup) { super(name, popup); }
    public DefaultActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

    /**
     * Accepts the same action twice; the platform reports adding an action twice as an error.
     */
    public final void add(AnAction action) { children.add(action); }
    public final void addAll(Collection<? extends AnAction> actions) { for (AnAction a : actions) add(a); }
    public final void addAll(AnAction... actions) { for (AnAction a : actions) add(a); }
    public final void addSeparator() { add(Separator.getInstance()); }
    public final void remove(AnAction action) { children.remove(action); }
    public final void removeAll() { children.clear(); }
    public final int getChildrenCount() { return children.size(); }
    public final AnAction[] getChildActionsOrStubs() { return children.toArray(AnAction.EMPTY_ARRAY); }
    @Override public AnAction[] getChildren(AnActionEvent e) { return getChildActionsOrStubs(); }
}
