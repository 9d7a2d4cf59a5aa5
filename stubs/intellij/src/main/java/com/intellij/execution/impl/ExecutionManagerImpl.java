// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.impl;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class ExecutionManagerImpl extends ExecutionManager {
    private final Map<RunContentDescriptor, List<Executor>> running = new ConcurrentHashMap<>();

    /**
     * Condition ignored here; IntelliJ keeps only descriptors it accepts.
     */
    public List<RunContentDescriptor> getRunningDescriptors(Predicate<? super Object> condition) {
        return new ArrayList<>(running.keySet());
    }

    public List<Executor> getExecutors(RunContentDescriptor descriptor) {
        List<Executor> e = running.get(descriptor);
        return e == null ? new ArrayList<>() : e;
    }

    public void addRunning(RunContentDescriptor descriptor, Executor executor) {
        running.computeIfAbsent(descriptor, d -> new ArrayList<>()).add(executor);
    }
}
