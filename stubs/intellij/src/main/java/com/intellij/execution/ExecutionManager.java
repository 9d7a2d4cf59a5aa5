// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ExecutionManager {
    public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);
    private static final Map<Project, ExecutionManager> INSTANCES = new WeakHashMap<>();

    public static synchronized ExecutionManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new ExecutionManagerImpl());
    }
}
