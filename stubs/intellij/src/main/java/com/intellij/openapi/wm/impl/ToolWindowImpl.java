// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.ContentManager;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The stand-in host's tool window: a panel with its contents, which its factory (if any) makes on first use; showing it
 * tells ToolWindowManagerListener.TOPIC.
 */
public class ToolWindowImpl implements ToolWindowEx {
    private final String id;
    private final Project project;
    private final JPanel component = new JPanel();
    private final JPanel decorator = new JPanel();
    private final ContentManager contentManager = new ContentManager();
    private final ToolWindowAnchor anchor;
    private String stripeTitle;
    private boolean visible;
    private boolean autoHide = true;
    private Icon icon;
    private List<? extends AnAction> titleActions = new ArrayList<>();
    private ToolWindowFactory contentFactory;

    public ToolWindowImpl(String id, Project project, ToolWindowAnchor anchor, Icon icon, ToolWindowFactory contentFactory) {
        this.id = id;
        this.project = project;
        this.anchor = anchor;
        this.icon = icon;
        this.stripeTitle = id;
        this.contentFactory = contentFactory;
    }

    private synchronized void createContentIfNeeded() {
        ToolWindowFactory factory = contentFactory;
        contentFactory = null;
        if (factory != null) factory.createToolWindowContent(project, this);
    }

    @Override public String getId() { return id; }
    @Override public Project getProject() { return project; }
    @Override public JComponent getComponent() { return component; }
    @Override public JComponent getDecorator() { return decorator; }
    @Override public ContentManager getContentManager() {
        createContentIfNeeded();
        return contentManager;
    }
    @Override public String getStripeTitle() { return stripeTitle; }
    @Override public void setStripeTitle(String title) { stripeTitle = title; }
    @Override public boolean isVisible() { return visible; }
    /**
     * autoFocusContents is ignored and focus is never requested here, unlike the IDE, where
     * activating a tool window focuses it.
     */
    @Override public void activate(Runnable runnable, boolean autoFocusContents) { show(runnable); }
    @Override public void activate(Runnable runnable) { show(runnable); }
    @Override public void show(Runnable runnable) {
        createContentIfNeeded();
        visible = true;
        if (project != null) project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this);
        if (runnable != null) runnable.run();
    }
    @Override public void hide(Runnable runnable) {
        visible = false;
        if (runnable != null) runnable.run();
    }
    @Override public void setAutoHide(boolean value) { autoHide = value; }
    @Override public boolean isAutoHide() { return autoHide; }
    @Override public void setIcon(Icon icon) { this.icon = icon; }
    @Override public Icon getIcon() { return icon; }
    @Override public void setTitleActions(List<? extends AnAction> actions) { titleActions = new ArrayList<>(actions); }
    public List<? extends AnAction> getTitleActions() { return titleActions; }
    @Override public ToolWindowAnchor getAnchor() { return anchor; }
}
