package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * Tells the user that an application was started without the agent although it could have run with it.
 */
public class JRebelMissingInLaunchNotification {

  public static void show() {
    // ONCE and without a type, so it goes away by itself and cannot be turned off.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer("The agent is not enabled for this launch",
            "The application was started without the agent, so changes will not be reloaded. "
                + "Use the agent's Run or Debug action to start it with the agent."))
        .send();
  }
}
