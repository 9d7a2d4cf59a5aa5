// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** The stand-in host's action registry: actions and groups by id, those that plugin.xml registers created on first request. */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() { return INSTANCE; }

    public AnAction getAction(String actionId) {
        String className = actions.containsKey(actionId) ? null : IdeaPluginDescriptorImpl.actionClass(actionId);
        if (className != null) actions.putIfAbsent(actionId, (AnAction) IdeaPluginDescriptorImpl.instantiate(className));
        return actions.get(actionId);
    }
    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> e : actions.entrySet()) if (e.getValue() == action) return e.getKey();
        return null;
    }
    public boolean isGroup(String actionId) { return actions.get(actionId) instanceof ActionGroup; }
    public void registerAction(String actionId, AnAction action) { actions.put(actionId, action); }
    public void unregisterAction(String actionId) { actions.remove(actionId); }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        JPanel panel = new JPanel();
        return new ActionToolbar() {
            private JComponent target;
            @Override public JComponent getComponent() { return panel; }
            @Override public void setTargetComponent(JComponent component) { target = component; }
            @Override public ActionGroup getActionGroup() { return group; }
        };
    }
}
