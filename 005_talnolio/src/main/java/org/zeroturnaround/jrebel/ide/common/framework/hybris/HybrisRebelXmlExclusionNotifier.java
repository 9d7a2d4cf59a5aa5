package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/** Tells the user that a Hybris build leaves rebel.xml out, in a notification and the console. */
public class HybrisRebelXmlExclusionNotifier {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HybrisRebelXmlExclusionNotifier.class);

  /**
   * The same text serves the console warning and the notification.
   */
  static final String TITLE = "Hybris excludes rebel.xml";
  static final String TEXT = "A Hybris extension of this project excludes rebel.xml from its build (build.excludes in "
      + "project.properties), so its classes are not reloaded. Remove rebel.xml from build.excludes.";

  public static void showNotificationAndConsoleLog() {
    // The console warning is written before the notification is sent.
    consoleLog.warn(TEXT);
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
        .setMessage(new HtmlMessageProducer(TITLE, TEXT))
        .send();
  }
}
