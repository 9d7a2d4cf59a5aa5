/*
 * Routes clicks on links inside plugin notifications to plugin actions. A single shared listener
 * gets each hyperlink event. On a click it reads the link description as a command and may expire
 * the notification first. It then tries the common command handler, then a fixed chain of named
 * commands that open update, settings, activation, setup, tool-window, console or support UI for
 * the event's project, then balloon actions. Anything still unmatched opens the link's URL in a
 * browser. The project comes from the balloon when it carries one, otherwise from the data context
 * of the component that raised the event.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.actions.SupportAction;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleWindowFactory;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuide;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.BalloonAction;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.IdeaBalloon;
import com.talnolio.javarebel.idea.plugin.settings.AdvancedConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.RemoteServersConfigurable;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import java.awt.Component;
import java.util.Objects;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class PopupListener implements NotificationListener {

  private static final Log log = Log.getInstance(PopupListener.class);

  private static PopupListener instance;

  /**
   * Creates the single instance lazily; the method is synchronized so two concurrent first calls
   * cannot each build one.
   */
  public synchronized static PopupListener instance() {
    if (instance == null) {
      instance = new PopupListener();
    }
    return instance;
  }

  private PopupListener() {
  }

  @NotNull
  private static Project getProjectForEvent(Notification notification, HyperlinkEvent e) {
    // A project stored on the balloon takes precedence over whatever project the clicked
    // component's context would give.
    if (notification instanceof IdeaBalloon) {
      Project p = ((IdeaBalloon) notification).getProject();
      if (p != null) {
        return p;
      }
    }
    Component sourceComponent = null;
    // The input event's component, such as the one that was clicked, comes first; the event source
    // is used only if it is itself a component; if neither applies, the data context is looked up
    // for a null component.
    if (e.getInputEvent() != null) {
      sourceComponent = e.getInputEvent().getComponent();
    } else
    if (e.getSource() instanceof Component) {
      sourceComponent = (Component) e.getSource();
    }
    DataContext dataContext = DataManager.getInstance().getDataContext(sourceComponent);
    Project p = dataContext.getData(CommonDataKeys.PROJECT);
    // The method throws a NullPointerException naming the event and component instead of returning
    // null, so every command branch below that needs a project throws rather than acting without
    // one.
    return Objects.requireNonNull(p, "Event " + e + " sourceComponent=" + sourceComponent + " Project is null");
  }

  @Override
  public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
    // Only ACTIVATED events (clicks) are acted on; hover enter and exit events fall through with
    // no effect.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      String command = e.getDescription();
      // Dismissal is decided before any handling, so the notification is expired even when the
      // command is then handled by a later branch or by none.
      if (CommonCommandHandler.shouldDismissNotification(command)) {
        notification.expire();
      }
      // The common handler is asked first, and a command it accepts never reaches the local
      // branches; the local commands below are matched case-insensitively.
      if (CommonCommandHandler.handle(command)) {
        log.debug("Used {} to handle {}", CommonCommandHandler.class.getSimpleName(), command);
      } else
      if ("openUpdatePageRelease".equalsIgnoreCase(command)) {
        PluginUtil.updatePluginToLatestStable(getProjectForEvent(notification, e));
      } else
      if ("openUpdatePageNightly".equalsIgnoreCase(command)) {
        PluginUtil.updatePluginToLatestNightly(getProjectForEvent(notification, e));
      } else
      if ("openAdvancedPage".equalsIgnoreCase(command)) {
        ShowSettingsUtil.getInstance()
          .showSettingsDialog(getProjectForEvent(notification, e), AdvancedConfigurable.class);
      } else
      if ("openLicenseActivation".equalsIgnoreCase(command)) {
        ActivateAction.open(getProjectForEvent(notification, e), null, null);
      } else
      if ("openLicenseActivationEnterLicense".equalsIgnoreCase(command)) {
        ActivateAction.open(getProjectForEvent(notification, e), null, null);
      } else
      if ("openSetupGuide".equalsIgnoreCase(command)) {
        SetupGuide.forProject(getProjectForEvent(notification, e)).show();
      } else
      if ("#options".equalsIgnoreCase(command)) {
        // This is the only named command here that does not resolve a project from the event.
        StartupConfigurable.open();
      } else
      if ("openRemotingServers".equalsIgnoreCase(command)
          || "openRemotingServersList".equalsIgnoreCase(command)) {
        ShowSettingsUtil.getInstance()
          .showSettingsDialog(getProjectForEvent(notification, e), RemoteServersConfigurable.class);
      } else
      if ("openProjectListPage".equalsIgnoreCase(command)) {
        JRebelModulesWindowFactory.openJRebelModulesWindow(getProjectForEvent(notification, e));
      } else
      if ("openJRebelConsole".equalsIgnoreCase(command)) {
        IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(getProjectForEvent(notification, e), true);
      } else
      if ("openSupportDialog".equalsIgnoreCase(command)) {
        SupportAction.openDialog(getProjectForEvent(notification, e));
      } else
      if (BalloonAction.isAction(command)) {
        BalloonAction.run(command);
      } else
      if (e.getURL() != null) {
        WebLink.browse(e.getURL().toString());
      }
    }
  }
  
}
