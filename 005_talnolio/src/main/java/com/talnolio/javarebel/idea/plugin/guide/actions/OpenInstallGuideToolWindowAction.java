/*
 * Opens and closes the setup guide tool window by its id. Both the menu action and the delayed
 * open in SetupGuide go through showToolWindow, which registers the window manually when it is
 * missing. closeToolWindows unregisters the window in every open project frame.
 */
package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class OpenInstallGuideToolWindowAction extends AnAction {

  /**
   * Package-visible so ToolWindowListener can log through it.
   */
  final static Log log = Log.getInstance(OpenInstallGuideToolWindowAction.class);

  /**
   * This one id is the key for lookup, manual registration and unregistering, so all three stay in
   * step.
   */
  public static final String TOOL_WINDOW_ID = "JRebel Setup Guide";

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      log.info("Action invoked without project");
      return;
    }
    showToolWindow(project);
    // Only the menu path reports this event; the scheduled open in SetupGuide does not.
    GuideModel.getInstance().getMessenger().guideOpenedFromMenu();
  }

  public static void showToolWindow(@NotNull Project project) {
    // Returns silently, for example when the project closed during the scheduling delay.
    if (project.isDisposed()) {
      return;
    }
    ToolWindowManagerEx toolWindowManager = (ToolWindowManagerEx) ToolWindowManager.getInstance(project);
    ToolWindow toolWindow = toolWindowManager.getToolWindow(TOOL_WINDOW_ID);
    // Null when the window was never registered or was removed by closeToolWindows; it is then
    // registered on the spot.
    if (toolWindow == null) {
      toolWindow = InstallGuideToolWindowFactory.registerManually(project);
    }
    toolWindow.show(() -> log.debug("Show Setup guide tool window"));
  }

  public static void closeToolWindows() {
    for (IdeFrame frame : WindowManager.getInstance().getAllProjectFrames()) {
      Project project = frame.getProject();
      // Frames without a project are skipped.
      if (project == null) {
        continue;
      }
      ToolWindowManagerEx toolWindowManager = (ToolWindowManagerEx) ToolWindowManager.getInstance(project);
      toolWindowManager.unregisterToolWindow(TOOL_WINDOW_ID);
    }
  }
}
