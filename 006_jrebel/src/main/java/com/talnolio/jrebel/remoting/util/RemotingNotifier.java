package com.talnolio.jrebel.remoting.util;

import java.util.List;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;

/**
 * Tells the user about sync results. This IDE-independent notifier writes to the console log; an
 * IDE's remoting context puts its own notifier (balloons) in place.
 */
public class RemotingNotifier {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingNotifier.class);

  public void showRemoteServerOutOfDateError(String server) {
    consoleLog.error("The remote server " + server + " is out of date; upgrade the agent on the remote machine.");
  }

  /**
   * projects is printed with List's toString, for example [a, b].
   */
  public void showRemoteServerDuplicateDeploymentDetected(String server, List<String> projects) {
    consoleLog.error("The remote server " + server + " has the same deployment id for several projects: " + projects);
  }

  /**
   * type is not used by the console. Subclasses may override each method, as an IDE's notifier
   * does.
   */
  public void createSingleSuccessNotification(String title, String message, NotificationType type) {
    consoleLog.info(title + ": " + message);
  }

  public void createSingleWarningNotification(String title, String message, NotificationType type) {
    consoleLog.warn(title + ": " + message);
  }

  public void createSingleErrorNotification(String title, String message, NotificationType type) {
    consoleLog.error(title + ": " + message);
  }
}
