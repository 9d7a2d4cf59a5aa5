/*
 * Fills the JRebel Console tool window with content and offers a static helper that finds that
 * window for a project, selects its console content and can activate it. Each
 * createToolWindowContent call builds a new IntellijJRebelConsolePanel, which registers itself for
 * lookup by project. DumbAware lets the window work while the IDE is indexing.
 */
package com.talnolio.javarebel.idea.plugin.console;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijJRebelConsoleWindowFactory implements ToolWindowFactory, DumbAware {

  private static final Log log = Log.getInstance(IntellijJRebelConsoleWindowFactory.class);

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    log.debug("createToolWindowContent() for project " + project);

    // With auto-hide off, the console stays open when focus moves elsewhere.
    toolWindow.setAutoHide(false);
    toolWindow.getContentManager().addContent(new ContentImpl(new IntellijJRebelConsolePanel(project, toolWindow), null, true));
  }

  /**
   * A null project is replaced by a guessed current one. The method logs an error and returns
   * early if the tool window manager or the console tool window is missing. It selects the first
   * content whose display name equals DISPLAY_NAME and leaves the selection unchanged if none
   * matches; forceOpen then activates the window.
   */
  public static void prepareAndOpenJRebelConsole(@Nullable Project project, boolean forceOpen) {
    if (project == null) {
      project = PluginUtil.guessCurrentProject(null);
    }
    ToolWindowManager windowManager = ToolWindowManager.getInstance(project);
    if (windowManager == null) {
      log.error("Could not get ToolWindowManager for project '{}'", project.getName());
      return;
    }

    ToolWindow toolWindow = windowManager.getToolWindow(IntellijJRebelConsolePanel.DISPLAY_NAME);
    if (toolWindow == null) {
      log.error("Cannot locate JRebel Console ToolWindow");
      return;
    }

    for (Content content : toolWindow.getContentManager().getContents()) {
      if (IntellijJRebelConsolePanel.DISPLAY_NAME.equals(content.getDisplayName())) {
        toolWindow.getContentManager().setSelectedContent(content);
        break;
      }
    }

    if (forceOpen) {
      // The null means no callback runs after activation; true asks for focus.
      toolWindow.activate(null, true);
    }
  }
}
