package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Kinds of user notifications. The command is the link href that turns the notification off
 * ("Don't show this again").
 */
public enum NotificationType {
  SYNC_RESULT_SUCCESS("disableSyncSuccessNotification"),
  SYNC_RESULT_FAIL("disableSyncFailNotification"),
  AGNET_MISMATCH_WITH_REMOTE("disableAgentMismatchNotification"),
  INTELLIJ_ARTIFACTS_MISSING_REBEL_XML("disableArtifactsMissingRebelXmlNotification"),
  REDEPLOY_AFTER_ENABLING("disableRedeployAfterEnablingNotification");

  /**
   * Written into link hrefs and matched case-insensitively by CommonCommandHandler; changing it
   * breaks links in notifications already shown.
   */
  public final String command;

  NotificationType(String command) {
    this.command = command;
  }
}
