/*
 * Builds the title-bar actions of the JRebel modules tool window. The list holds two actions that
 * open other JRebel tool windows, the IDE's own tool-window settings action, and a popup group
 * with help and support entries. Every action here is dumb-aware, so it stays usable while the IDE
 * is indexing.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleWindowFactory;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class JRebelModulesWindowActions {

  /**
   * Generic opener that hands the event's project, which may be null, to the given consumer; the
   * title serves as both text and description.
   */
  private static class ShowToolWindowAction extends DumbAwareAction {
    private final Consumer<Project> opener;

    private ShowToolWindowAction(String title, RebelImage rebelIcon, Consumer<Project> opener) {
      super(title, title, rebelIcon.getIcon());
      this.opener = opener;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      this.opener.accept(e.getProject());
    }
  }

  private static class HelpDocumentationAction extends DumbAwareAction {
    HelpDocumentationAction() {
      super("Help documentation", "Help documentation", RebelImage.BULB.getIcon());
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // Opens the IntelliJ user manual in the system browser.
      WebLink.browse("https://manuals.example/ide/intellij.html");
    }
  }

  private static class SupportTicketAction extends DumbAwareAction {
    SupportTicketAction() {
      super("Submit support ticket", "Submit support ticket", RebelImage.TICKET.getIcon());
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      // Opens the support dialog for the event's project.
      SupportAction.openDialog(e.getProject());
    }
  }

  private static class HelpActionGroup extends ActionGroup {

    /**
     * Created once per group and returned as the same array on every call.
     */
    private final AnAction[] actions = new AnAction[]{
      new HelpDocumentationAction(),
      new SupportTicketAction()
    };

    HelpActionGroup() {
      super("JRebel Help", "JRebel Help", AllIcons.Actions.Help);
      // Shows the children as a submenu instead of inline in the toolbar.
      setPopup(true);
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
      return this.actions;
    }

  }

  /**
   * Returns a fixed-size list built fresh on each call; its order is the display order. The
   * settings entry is looked up by id from the IDE, and ActionManager returns null if no action is
   * registered under that id.
   */
  public static List<AnAction> getActions() {

    return Arrays.asList(
      new ShowToolWindowAction(
        "Open JRebel Console",
        RebelImage.JRCONSOLE_NORMAL_16x16,
        project -> IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(project, true)
      ),
      new ShowToolWindowAction(
        "Open Setup Guide",
        RebelImage.GUIDE_TOOL_WINDOW_16x16,
        OpenInstallGuideToolWindowAction::showToolWindow
      ),

      ActionManager.getInstance().getAction("ToolWindowOpenSettings"),

      new HelpActionGroup()

    );

  }

}
