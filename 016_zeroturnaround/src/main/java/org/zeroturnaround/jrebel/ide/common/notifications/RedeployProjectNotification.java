package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user that an application must be redeployed once before the newly generated rebel.xml
 * takes effect.
 */
public class RedeployProjectNotification {

  /** remote: the change was remote server support rather than JRebel itself. */
  public static void show(boolean remote) {
    // Starts the sentence in lower case: "the agent was enabled. ..."
    String what = remote ? "remote server support" : "the agent";
    // The link's command is the type's, so a click blocks REDEPLOY_AFTER_ENABLING and setType
    // makes later sends skip it.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setType(NotificationType.REDEPLOY_AFTER_ENABLING)
        .setMessage(new HtmlMessageProducer("Redeploy your application",
            what + " was enabled. Redeploy or restart the application once so that it picks up rebel.xml.<br>"
                + HtmlUtils.link(NotificationType.REDEPLOY_AFTER_ENABLING.command, "Don't show this again")))
        .send();
  }
}
