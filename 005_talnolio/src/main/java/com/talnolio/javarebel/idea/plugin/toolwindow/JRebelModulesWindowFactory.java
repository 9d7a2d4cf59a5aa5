/*
 * Builds the JRebel tool window's content and offers a static way to bring that window to the
 * front. createToolWindowContent runs plugin initialisation, then adds the modules panel as the
 * window's content and installs the title actions. On IDE builds newer than 232 it also sets a
 * header property, looked up by reflection, that keeps those actions visible.
 * openJRebelModulesWindow finds the window by its id, selects the modules content and activates
 * it.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.impl.ContentImpl;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPluginStartup;
import com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.JRebelModulesWindow;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelModulesWindowFactory implements ToolWindowFactory, DumbAware {

  private static final Log log = Log.getInstance(JRebelModulesWindowFactory.class);

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {

    log.debug("createToolWindowContent() for project {}", project);

    // Plugin initialisation runs before the panel is constructed.
    JRebelIdeaPluginStartup.init();

    // Keeps the window open when focus moves elsewhere.
    toolWindow.setAutoHide(false);
    // Adds one content item with no display name, wrapping the modules panel.
    toolWindow.getContentManager().addContent(
      new ContentImpl(new JRebelModulesWindow(project, toolWindow), null, true)
    );

    toolWindow.setTitleActions(JRebelModulesWindowActions.getActions());

    if (IntellijVersionUtil.isNewerThan("232.0.0")) {
      // the field is looked up reflectively since it only exists in newer IDE builds
      try {
        // getField(...).get(null) reads the static key; if the lookup fails, the error is only
        // logged and the window works without this header setting.
        toolWindow.getComponent().putClientProperty(
          ToolWindowContentUi.class.getField("DONT_HIDE_TOOLBAR_IN_HEADER").get(null),
          true
        );
      } catch (ReflectiveOperationException e) {
        log.error("Failed to set JRebel modules window title actions hiding policy", e);
      }
    }

  }

  public static void openJRebelModulesWindow(@Nullable Project project) {
    if (project == null) {
      // With no project given, a guessed current project is used instead.
      project = PluginUtil.guessCurrentProject(null);
    }
    ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
    if (toolWindowManager == null) {
      log.error("Could not get ToolWindowManager for project '{}'", project.getName());
      return;
    }
    // The id must match the id under which the tool window is registered.
    ToolWindow toolWindow = toolWindowManager.getToolWindow("JRebel");
    if (toolWindow == null) {
      log.error("Cannot locate JRebel Panel ToolWindow");
      return;
    }
    // Selects the first content holding the modules panel; if there is none, the current selection
    // is kept.
    for (Content content : toolWindow.getContentManager().getContents()) {
      if (content.getComponent() instanceof JRebelModulesWindow) {
        toolWindow.getContentManager().setSelectedContent(content);
        break;
      }
    }
    // Shows the window and gives it focus.
    toolWindow.activate(null, true);
  }

  /**
   * Builds a key of the form "displayName@projectName", for example "Modules@demo".
   */
  @NotNull
  private String getKey(@NotNull Project project, @NotNull Content content) {
    return content.getDisplayName() + "@" + project.getName();
  }

}
