/*
 * Static factory for a dashboard executor action whose label is the given prefix followed by the
 * project's current agent selection; the concrete class is hidden behind a plain AnAction return
 * type.
 */
package com.talnolio.javarebel.idea.plugin.runner.dashboard;

import com.intellij.openapi.actionSystem.AnAction;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NeededUntil(
    version = TestedIntelliJVersions.IJ_2017_2,
    comment = "2017.3 introduces dashboard ExecutorAction"
)
public class DashboardRunners {

  /**
   * The tooltip may be null; it is passed on as the action's description.
   */
  public static AnAction serviceExecutorAction(@NotNull String titlePrefix, @Nullable String tooltip, @NotNull Icon icon, @NotNull String executorId) {
    return new DynamicLabelServiceExecutorAction(titlePrefix, tooltip, icon, executorId);
  }

}
