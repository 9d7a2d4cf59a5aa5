/*
 * Listens for execution events. When one comes from the JRebel Debug executor through a runner
 * whose id starts with node-js, it publishes the same event again on the project's execution topic
 * under the executor id Debug. Every callback follows the same pattern: check shouldRepublish,
 * then forward the environment, handler and exit code unchanged with only the executor id
 * replaced. Publishing goes through syncPublisher, so other listeners run on the calling thread
 * before the callback returns.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import org.jetbrains.annotations.NotNull;

/**
 * Republishes execution events of "JRebel Debug" runs started by node-js runners
 * under the plain "Debug" executor id, so listeners waiting for Debug events receive them too.
 */

public class ExecutionTopicRepublishing implements ExecutionListener {

  @Override
  public void processStartScheduled(
      @NotNull String executorId, @NotNull ExecutionEnvironment env) {
    // The republished id Debug fails the check in shouldRepublish, so if this listener receives
    // its own republished event it does not publish it again.
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processStartScheduled("Debug", env);
    }
  }

  @Override
  public void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processStarting("Debug", env);
    }
  }

  @Override
  public void processStarted(
      @NotNull String executorId,
      @NotNull ExecutionEnvironment env,
      @NotNull ProcessHandler handler) {
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processStarted("Debug", env, handler);
    }
  }

  @Override
  public void processTerminating(
      @NotNull String executorId,
      @NotNull ExecutionEnvironment env,
      @NotNull ProcessHandler handler) {
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processTerminating("Debug", env, handler);
    }
  }

  @Override
  public void processTerminated(
      @NotNull String executorId,
      @NotNull ExecutionEnvironment env,
      @NotNull ProcessHandler handler,
      int exitCode) {
    // exitCode is passed through as received, so Debug listeners see the real process result.
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processTerminated("Debug", env, handler, exitCode);
    }
  }

  @Override
  public void processNotStarted(
      @NotNull String executorId, @NotNull ExecutionEnvironment env) {
    if (shouldRepublish(executorId, env)) {
      env.getProject()
          .getMessageBus()
          .syncPublisher(ExecutionManager.EXECUTION_TOPIC)
          .processNotStarted("Debug", env);
    }
  }

  private boolean shouldRepublish(
      @NotNull String executorId, @NotNull ExecutionEnvironment env) {
    // Both conditions must hold: a JRebel Debug run with a runner not starting with node-js, or a
    // plain Debug run with a node-js runner, is not republished.
    return "JRebel Debug".equals(executorId)&& env.getRunner().getRunnerId().startsWith("node-js");
  }
}
