/*
 * Turns notifications from the shared notification library into IntelliJ platform notifications
 * and shows them as balloons. create() accepts only HTML message producers, picks stickiness from
 * the repeat mode and resolves the target project from the notification's properties. show() falls
 * back to the first open project, posts the notification and then expires older active balloons
 * with the same title and content. When the platform attaches the balloon, setBalloon tries to
 * click its expand link so the full text is visible. A static list shared by all instances holds
 * the balloons still counted as active.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.BalloonImpl;
import com.intellij.ui.components.labels.LinkLabel;
import com.talnolio.javarebel.idea.plugin.notifications.IdeaNotificationServer;
import com.talnolio.javarebel.idea.plugin.notifications.PopupListener;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.PluginUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class IdeaBalloon extends Notification {

  private static final Log log = Log.getInstance(IdeaBalloon.class);

  /**
   * Read once at class load from a JVM system property; when true, create() forces one specific
   * update notification to be sticky.
   */
  private static final boolean isSikuliTest = Boolean.getBoolean("rebel.ide.test.isSikuliTest");

  public static final String KEY_PROJECT_NAME = "contextProjectName";

  /**
   * Read and changed only inside timeoutExistingIdenticalNotifications, which holds the class
   * lock; it keeps balloons that have been shown and are not yet seen as expired or replaced.
   */
  private static List<IdeaBalloon> activeNotifications = new ArrayList<IdeaBalloon>();

  /**
   * The display id depends on stickiness, so sticky and fading balloons are registered under two
   * separate display ids.
   */
  private static final String DISPLAY_ID_STICKY = "JRebel sticky";
  private static final String DISPLAY_ID_FADING = "JRebel non-sticky";

  private final Icon icon;

  /**
   * Stays null until setProject or detectProject assigns it; show() passes it to notify.
   */
  private Project project = null;

  @NotNull
  private static RebelImage getIconForArea(Area area) {
    if (area == Area.REMOTING) {
      RebelImage image = RebelImage.PYRAMID_CLOUD;
      if (image == null) {
        $$$reportNull$$$0(2);
      }
      return image;
    } else {
      RebelImage image = RebelImage.PYRAMID_JR;
      if (image == null) {
        $$$reportNull$$$0(3);
      }
      return image;
    }

  }


  /**
   * The public constructors pass a null area, so balloons built through them use the default icon.
   */
  public IdeaBalloon(@Nullable String title, @NotNull String content, @NotNull Level level, boolean sticky) {
    this(title, checkArgument(content, 4), checkArgument(level, 5), sticky, null);
  }

  public IdeaBalloon(@NotNull String content, @NotNull Level level, boolean sticky) {
    this(null, checkArgument(content, 6), checkArgument(level, 7), sticky);
  }

  /**
   * A null title becomes a fixed default title. The listener is set here, before anything is
   * shown, so link clicks in the content reach PopupListener.
   */
  private IdeaBalloon(@Nullable String title, @NotNull String content, @NotNull Level level, boolean sticky, @Nullable Area area) {
    super(sticky ? DISPLAY_ID_STICKY : DISPLAY_ID_FADING, title != null ? title : "JRebel", checkArgument(content, 0), convertLevel(checkArgument(level, 1)));
    this.setListener(PopupListener.instance());
    this.icon = getIconForArea(area).getIcon();
    log.debug("Notification: title[" + title + "] content[" + content + "]");
  }

  /**
   * Returns the argument unchanged, or throws IllegalArgumentException naming the parameter chosen
   * by index when it is null.
   */
  private static <T> T checkArgument(T arg, int index) {
    if (arg == null) {
      $$$reportNull$$$0(index);
    }
    return arg;
  }

  /**
   * Returns this so the call can be chained after construction, as create() does.
   */
  public IdeaBalloon setProject(@Nullable Project project) {
    this.project = project;
    return this;
  }

  public Icon getIcon() {
    return icon;
  }

  @Nullable
  public static IdeaBalloon create(org.zeroturnaround.jrebel.ide.common.notifications.Notification notification) {
    MessageProducer producer = notification.getMessageProducer();
    if (producer instanceof HtmlMessageProducer) {
      HtmlMessageProducer rend = (HtmlMessageProducer) producer;
      boolean sticky = notification.getRepeat() == Repeat.RECURRING;
      if (isSikuliTest && "New JRebel available".equals(rend.getTitle())) {
        sticky = true;
      }
      Project notificationProject = getProject(notification);
      log.debug("Showing notification for project {}", notificationProject);
      return new IdeaBalloon(rend.getTitle(), rend.getBody(), notification.getLevel(), sticky, notification.getArea()).setProject(notificationProject);
    }
    log.error("Unsupported notification type: {}, renderer: {}", notification.getClass(), notification.getMessageProducer());
    return null;
  }

  public static void show(org.zeroturnaround.jrebel.ide.common.notifications.Notification notification) {
    IdeaBalloon balloon = IdeaBalloon.create(notification);
    if (balloon != null) {
      balloon.show();
    }
  }

  @Nullable
  public static Project getProject(org.zeroturnaround.jrebel.ide.common.notifications.Notification notification) {
    String serverId = notification.getProperty("notificationServerId");
    if (serverId != null) {
      return IdeaNotificationServer.getProjectFromServerId(serverId);
    }
    String projName = notification.getProperty(KEY_PROJECT_NAME);
    if (projName != null) {
      return getProjectByName(projName);
    } else {
      return getCurrentProject();
    }
  }

  @NotNull
  private static Project getProjectByName(String projName) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (project.getName().equals(projName)) {
        if (project == null) {
          $$$reportNull$$$0(8);
        }

        return project;
      }
    }
    return getCurrentProject();
  }

  @NotNull
  private static Project getCurrentProject() {
    Project project = PluginUtil.guessCurrentProject(null);
    if (project == null) {
      $$$reportNull$$$0(9);
    }

    return project;
  }

  /**
   * The project is settled before notify so that it reaches the platform. Older duplicates are
   * expired only after this balloon is posted, so the new one is the one that remains.
   */
  public void show() {
    detectProject();
    super.notify(project);
    timeoutExistingIdenticalNotifications(this);
  }


  /**
   * Sets the balloon and then tries to expand its content.
   */
  @Override
  public void setBalloon(@NotNull final Balloon balloon) {
    if (balloon == null) {
      $$$reportNull$$$0(10);
    }
    // The superclass must hold the balloon first, because expandBalloonContent reads it back
    // through getBalloon().
    super.setBalloon(balloon);
    expandBalloonContent();
  }


  /**
   * Try to expand balloon by clicking the "link button" IF it is an expand action.
   * <p>
   * If clicking the expand button fails, the link is removed instead.
   */
  private void expandBalloonContent() {
    try {
      // The cast expects the platform's BalloonImpl. A ClassCastException here, or any other
      // exception below, is caught and only logged at debug level.
      BalloonImpl balloon = (BalloonImpl) getBalloon();
      if (balloon == null) {
        log.warn("BalloonImpl for {} is null, can't do anything", this);
        return;
      }

      // we need to get access to LinkLabel (which is the Expand button)
      // content > center JPanel > LinkLabel
      JComponent content = balloon.getContent();
      // Takes the first child of the content to be the center panel that holds the link labels.
      JPanel centerPanel = (JPanel) content.getComponent(0);

      Component[] components = centerPanel.getComponents();
      for (Component component : components) {

        if (component instanceof LinkLabel) {
          @SuppressWarnings("unchecked")
          LinkLabel<Object> candidate = (LinkLabel<Object>) component;
          if (isExpandButton(candidate)) {
            try {
              candidate.doClick();
            } catch (NullPointerException npe) {
              // expanding failed, remove the link
              // so at least it does not look ugly
              centerPanel.remove(candidate);
            }
            // Stops after the first expand link, whether the click worked or the link was removed.
            return;
          }
        }
      }
    } catch (Exception e) {
      log.debug("Got exception while expanding balloon", e);
    }
  }

  private boolean isExpandButton(LinkLabel<?> linkLabel) {
    // A link counts as the expand button when its toString() text contains either expand icon
    // path, PNG or SVG.
    List<String> potentialIconPaths = Arrays.asList("notification/expand.png", "notification/expand.svg");
    for (String p : potentialIconPaths) {
      if (linkLabel.toString().contains(p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only fills in a missing project, so a project already set through setProject is kept. With no
   * open projects the field stays null.
   */
  private void detectProject() {
    if (project == null) {
      Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
      if (openProjects.length > 0) {
        if (openProjects.length > 1) {
          log.debug("Warning: Notification doesn't have project set - balloon may end up in unexpected window");
        }
        // try to guess, may end up in wrong window in some cases
        project = openProjects[0];
      }
    }
  }

  /**
   * ERROR and WARNING map to the platform types of the same name; every other level becomes
   * INFORMATION.
   */
  private static NotificationType convertLevel(Level level) {
    switch (level) {
      case ERROR: {
        return NotificationType.ERROR;
      }
      case WARNING: {
        return NotificationType.WARNING;
      }
      default: {
        return NotificationType.INFORMATION;
      }
    }
  }

  /**
   * Expires active notifications with the same title and content as the given one,
   * drops already expired ones and registers the given one as active.
   *
   * @param balloon this one will be the notification to stay
   */
  private static synchronized void timeoutExistingIdenticalNotifications(IdeaBalloon balloon) {
    // Example: balloon A with title T and content C is active, and B with the same T and C is
    // shown. A is expired and removed, then B is added. Any balloon already expired is removed on
    // the same pass, whatever its text.
    for (Iterator<IdeaBalloon> iter = activeNotifications.iterator(); iter.hasNext(); ) {
      IdeaBalloon referenced = iter.next();
      if (referenced.isExpired()) {
        iter.remove();
      } else if (referenced.getContent().equals(balloon.getContent()) && referenced.getTitle().equals(balloon.getTitle())) {
        referenced.expire();
        iter.remove();
      }
    }
    activeNotifications.add(balloon);
  }

  @Nullable
  public Project getProject() {
    return project;
  }

  /**
   * Builds a message for the given index and throws it. Indexes 2, 3, 8 and 9 mark a null return
   * and raise IllegalStateException; the rest mark a null argument and raise
   * IllegalArgumentException. Example: index 5 names parameter 'level' of the constructor, and
   * index 10 names 'balloon' of setBalloon.
   */
  private static void $$$reportNull$$$0(int index) {
    String format;
    switch (index) {
      case 2:
      case 3:
      case 8:
      case 9:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }

    int argCount;
    switch (index) {
      case 2:
      case 3:
      case 8:
      case 9:
        argCount = 2;
        break;
      default:
        argCount = 3;
        break;
    }
    Object[] args = new Object[argCount];

    switch (index) {
      case 1:
      case 5:
      case 7:
        args[0] = "level";
        break;
      case 2:
      case 3:
      case 8:
      case 9:
        args[0] = "com/talnolio/javarebel/idea/plugin/notifications/popup/styled/IdeaBalloon";
        break;
      case 10:
        args[0] = "balloon";
        break;
      default:
        args[0] = "content";
        break;
    }

    switch (index) {
      case 2:
      case 3:
        args[1] = "getIconForArea";
        break;
      case 8:
        args[1] = "getProjectByName";
        break;
      case 9:
        args[1] = "getCurrentProject";
        break;
      default:
        args[1] = "com/talnolio/javarebel/idea/plugin/notifications/popup/styled/IdeaBalloon";
        break;
    }

    switch (index) {
      case 2:
      case 3:
      case 8:
      case 9:
        break;
      case 10:
        args[2] = "setBalloon";
        break;
      default:
        args[2] = "<init>";
        break;
    }

    String message = String.format(format, args);
    java.lang.RuntimeException exception;
    switch (index) {
      case 2:
      case 3:
      case 8:
      case 9:
        exception = new IllegalStateException(message);
        break;
      default:
        exception = new IllegalArgumentException(message);
        break;
    }

    throw exception;
  }
}
