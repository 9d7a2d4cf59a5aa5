// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Executors that plugin.xml registers (executor); the stand-in host registers them here. */
public class ExecutorRegistry {
    private static final ExecutorRegistry INSTANCE = new ExecutorRegistry();
    private final Map<String, Executor> executors = new ConcurrentHashMap<>();
    public static ExecutorRegistry getInstance() { return INSTANCE; }
    public Executor getExecutorById(String executorId) { return executors.get(executorId); }
    public Executor[] getRegisteredExecutors() { return executors.values().toArray(new Executor[0]); }
    public void registerExecutor(Executor executor) { executors.put(executor.getId(), executor); }
}
