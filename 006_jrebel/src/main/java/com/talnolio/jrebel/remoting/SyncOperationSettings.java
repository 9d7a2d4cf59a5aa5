package com.talnolio.jrebel.remoting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of one sync request: the servers it is meant for and whether a success is shown.
 */
public class SyncOperationSettings {

  private final List<RemoteServerConfiguration> servers;
  private final boolean showSuccessNotification;

  public SyncOperationSettings() {
    // No servers listed, and a success is shown.
    this(Collections.<RemoteServerConfiguration>emptyList(), true);
  }

  public SyncOperationSettings(List<RemoteServerConfiguration> servers, boolean showSuccessNotification) {
    // A copy, so later changes to the caller's list do not reach these settings. getServers hands
    // out this copy itself.
    this.servers = new ArrayList<RemoteServerConfiguration>(servers);
    this.showSuccessNotification = showSuccessNotification;
  }

  public List<RemoteServerConfiguration> getServers() {
    return servers;
  }

  public boolean shouldShowSuccessNotification() {
    return showSuccessNotification;
  }
}
