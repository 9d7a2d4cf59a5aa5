// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import java.util.EventListener;

public interface ExecutionListener extends EventListener {
    default void processStartScheduled(String executorId, ExecutionEnvironment env) {}
    default void processStarting(String executorId, ExecutionEnvironment env) {}
    default void processNotStarted(String executorId, ExecutionEnvironment env) {}
    default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}
    default void processTerminating(String executorId, ExecutionEnvironment env, ProcessHandler handler) {}
    default void processTerminated(String executorId, ExecutionEnvironment env, ProcessHandler handler, int exitCode) {}
}
