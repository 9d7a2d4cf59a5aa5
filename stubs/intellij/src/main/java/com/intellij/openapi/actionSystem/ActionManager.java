// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.w3c.dom.Element;

/**
 * The stand-in host's action registry: actions and groups by id, those that plugin.xml registers created on first request
 * (a group without a class of its own holds the actions and groups registered in it).
 */
public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() { return INSTANCE; }

    public AnAction getAction(String actionId) {
        Element registration = actions.containsKey(actionId) ? null : IdeaPluginDescriptorImpl.action(actionId);
        if (registration != null) actions.putIfAbsent(actionId, create(registration));
        return actions.get(actionId);
    }
    /** A registered action or group is created from its class; a group without one holds the actions registered in it. */
    private AnAction create(Element registration) {
        if (!registration.getAttribute("class").isEmpty()) return (AnAction) IdeaPluginDescriptorImpl.instantiate(registration.getAttribute("class"));
        DefaultActionGroup group = new DefaultActionGroup(registration.getAttribute("text"), Boolean.parseBoolean(registration.getAttribute("popup")));
        for (Element child : IdeaPluginDescriptorImpl.children(registration, null)) if (child.hasAttribute("id")) group.add(getAction(child.getAttribute("id")));
        return group;
    }
    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> e : actions.entrySet()) if (e.getValue() == action) return e.getKey();
        return null;
    }
    public boolean isGroup(String actionId) { return actions.get(actionId) instanceof ActionGroup; }
    public void registerAction(String actionId, AnAction action) { actions.put(actionId, action); }
    public void unregisterAction(String actionId) { actions.remove(actionId); }

    /**
     * The toolbar shows only an empty panel; the group is never rendered and the target is just
     * stored.
     */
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
