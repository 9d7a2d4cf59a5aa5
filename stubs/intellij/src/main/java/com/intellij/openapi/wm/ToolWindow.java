// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;

public interface ToolWindow {
    String getId();
    Project getProject();
    JComponent getComponent();
    ContentManager getContentManager();
    String getStripeTitle();
    void setStripeTitle(String title);
    boolean isVisible();
    void activate(Runnable runnable, boolean autoFocusContents);
    void activate(Runnable runnable);
    void show(Runnable runnable);
    default void show() { show(null); }
    void hide(Runnable runnable);
    void setAutoHide(boolean value);
    boolean isAutoHide();
    void setIcon(Icon icon);
    Icon getIcon();
    void setTitleActions(List<? extends AnAction> actions);
    ToolWindowAnchor getAnchor();
}
