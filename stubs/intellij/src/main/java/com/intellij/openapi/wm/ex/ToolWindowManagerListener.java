// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface ToolWindowManagerListener extends EventListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);
    default void toolWindowShown(ToolWindow toolWindow) {}
    default void stateChanged() {}
}
