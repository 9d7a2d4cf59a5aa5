// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm.ex;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.RegisterToolWindowTaskBuilder;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.w3c.dom.Element;

/**
 * The stand-in host's tool window manager for one project. As the IDE does for a project, it registers the tool windows
 * that the plug-in descriptors register (toolWindow) whose factory applies to the project; a window's factory makes its
 * content on first use.
 */
public class ToolWindowManagerEx extends ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();

    public ToolWindowManagerEx(Project project) {
        this.project = project;
        for (Element e : IdeaPluginDescriptorImpl.extensions("com.intellij.toolWindow")) {
            ToolWindowFactory factory = (ToolWindowFactory) IdeaPluginDescriptorImpl.instantiate(e.getAttribute("factoryClass"));
            if (!factory.isApplicable(project)) continue;
            registerToolWindow(e.getAttribute("id"), task -> {
                task.anchor = ToolWindowAnchor.fromText(e.getAttribute("anchor"));
                task.contentFactory = factory;
                return Unit.INSTANCE;
            });
        }
    }

    @Override public synchronized ToolWindow getToolWindow(String id) { return toolWindows.get(id); }

    @Override public synchronized ToolWindow registerToolWindow(String id, Function1<? super RegisterToolWindowTaskBuilder, Unit> builder) {
        RegisterToolWindowTaskBuilder task = new RegisterToolWindowTaskBuilder(id);
        builder.invoke(task);
        ToolWindowImpl window = new ToolWindowImpl(id, project, task.anchor, task.icon, task.contentFactory);
        if (task.stripeTitle != null) window.setStripeTitle(task.stripeTitle);
        toolWindows.put(id, window);
        return window;
    }

    public synchronized void unregisterToolWindow(String id) { toolWindows.remove(id); }

    @Override public synchronized String[] getToolWindowIds() { return toolWindows.keySet().toArray(new String[0]); }
}
