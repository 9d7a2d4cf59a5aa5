// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import com.intellij.openapi.extensions.ExtensionPointName;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Executors that the descriptors register (executor: the platform's Run and Debug, the plug-in's), and those the host registers here. */
public class ExecutorRegistry {
    private static final ExecutorRegistry INSTANCE = new ExecutorRegistry();
    private static final ExtensionPointName<Executor> EXECUTOR_EP = new ExtensionPointName<>("com.intellij.executor");
    private final Map<String, Executor> executors = new ConcurrentHashMap<>();
    public static ExecutorRegistry getInstance() { return INSTANCE; }
    public Executor getExecutorById(String executorId) { return getExecutors().get(executorId); }
    public Executor[] getRegisteredExecutors() { return getExecutors().values().toArray(new Executor[0]); }
    public void registerExecutor(Executor executor) { executors.put(executor.getId(), executor); }

    private Map<String, Executor> getExecutors() {
        for (Executor executor : EXECUTOR_EP.getExtensionList()) executors.putIfAbsent(executor.getId(), executor);
        return executors;
    }
}
