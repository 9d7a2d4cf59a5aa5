/*
 * Shows an informational notification that a refresh was triggered on a broker tree node, naming
 * the node and offering a "Got it" link.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui;

import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RefreshNotification {

  public static void show(BrokerTreeNode node) {
    var title = "Refresh triggered";
    // The time-to-show is 30 seconds, which toMillis turns into 30000.
    UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO)
        .setMessage(new HtmlMessageProducer(title, getBody(node)))
        .setTimeToShowInMilliseconds(TimeUnit.SECONDS.toMillis(30))
        .setType(NotificationType.REDEPLOY_AFTER_ENABLING)
        .immediate()
        .send();
  }

  private static String getBody(BrokerTreeNode node) {
    var sb = new StringBuilder();
    // The body reads "Refresh triggered on " plus the display name, then three <br> breaks, then a
    // "Got it" link whose target is "closeNotification".
    sb.append("Refresh triggered on " + node.getDisplayName() + "<br>");
    return sb.append("<br><br>")
        .append(HtmlUtils.link("closeNotification", "Got it"))
        .toString();
  }

}
