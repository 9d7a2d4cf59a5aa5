/*
 * Adds three plugin actions to the IDE action group registered as "MainToolbarRight" and registers
 * a dispose callback that removes them again. If that group is absent, it only logs and does
 * nothing. Any exception, including a ClassCastException when the group is not a
 * DefaultActionGroup, is logged instead of propagating.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijNewUISupport {

  private static final Log log = Log.getInstance(IntellijNewUISupport.class);

  public static void doInitActions() {
    if (log.isTraceEnabled()) {
      log.trace("doInitActions()");
    }
    try {
      // The ActionManager identity is only resolved and logged when trace logging is on, so normal
      // runs skip the string building.
      if (log.isTraceEnabled()) {
        ActionManager am = ActionManager.getInstance();
        log.trace("ActionManager instance " + (am == null ? "is null" : System.identityHashCode(am) + " " + am.getClass().getName()));
      }

      DefaultActionGroup newUIRunGroup = (DefaultActionGroup)ActionManager.getInstance().getAction("MainToolbarRight");
      if (newUIRunGroup != null) {
        log.debug("newUIRunGroup class is " + newUIRunGroup.getClass().getName());
        List<AnAction> actions = Arrays.asList(
          ActionManager.getInstance().getAction("RebelRunAction2022UI"),
          ActionManager.getInstance().getAction("RebelDebugAction2022UI"),
          ActionManager.getInstance().getAction("SynchronizeProjectAction2022UI"));
        newUIRunGroup.addAll(actions);
        log.debug("New UI actions added");
        // The callback captures the same list and group, so it removes exactly the action
        // instances that were added here.
        JRebelIdeaPlugin.registerCleanupOnDispose(() -> {
          log.debug("Cleaning new UI actions");
          for (AnAction a : actions) {
            newUIRunGroup.remove(a);
          }
        });
      } else {
        log.debug("newUIRunGroup is null");
      }
    } catch (Exception ex) {
      log.error("Failed to add new UI actions", ex);
    }
  }
}
