/*
 * Identifies an app by project id and app name, and carries an event id that isSameApp ignores
 * when comparing entries.
 */
package com.talnolio.xhub.protocol;

import java.util.UUID;

/**
 * projectId + appName = unique app on the hub
 */
@Deprecated
public class AppEntry {

  public final long projectId;
  public final String appName;
  public final UUID eventId;

  private AppEntry() {
    projectId = 0;
    appName = null;
    eventId = null;
  }

  public AppEntry(long projectId, String appName, UUID eventId) {
    this.projectId = projectId;
    this.appName = appName;
    this.eventId = eventId;
  }

  public boolean isSameApp(AppEntry other) {
    // Throws NullPointerException if this entry's appName is null, as in one built by the private
    // constructor.
    return projectId == other.projectId && appName.equals(other.appName);
  }

}
