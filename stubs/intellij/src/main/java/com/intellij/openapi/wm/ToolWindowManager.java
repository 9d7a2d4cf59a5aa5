// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import java.util.Map;
import java.util.WeakHashMap;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> INSTANCES = new WeakHashMap<>();

    public static synchronized ToolWindowManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ToolWindowManagerEx::new);
    }

    public abstract ToolWindow getToolWindow(String id);
    public abstract ToolWindow registerToolWindow(String id, Function1<? super RegisterToolWindowTaskBuilder, Unit> builder);
    public abstract String[] getToolWindowIds();
}
