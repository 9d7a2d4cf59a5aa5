/*
 * Factory for server run actions; titlePrefix serves as both the initial text and the prefix of
 * the dynamic label.
 */
package com.talnolio.javarebel.idea.plugin.runner.appserver;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerRunners {

  /**
   * Each call returns a new action instance bound to the given executor id.
   */
  public static AnAction serverExecutorAction(@NotNull final String titlePrefix, @Nullable final String tooltip, @NotNull final Icon icon, @NotNull final String executorId) {
    return new DynamicLabelServerExecutorAction(titlePrefix, tooltip, icon, executorId);
  }
}
