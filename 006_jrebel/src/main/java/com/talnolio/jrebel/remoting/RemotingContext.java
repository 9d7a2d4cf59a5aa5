/*
 * Holds the remoting services for one context and creates each one on first request. Every getter
 * is synchronized on the context, so concurrent first calls still produce a single instance. The
 * fields are protected, so a value a subclass stores in one before its first request is returned
 * instead of a new object. SyncOperationCompletion and RemotingMetrics receive the context itself,
 * which lets them reach the other services through it.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.listener.SyncOperationCompletion;
import com.talnolio.jrebel.remoting.ls.LicenseServerStatistics;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsAppender;
import com.talnolio.jrebel.remoting.metrics.RemoteSyncStatsStore;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.SyncCounter;
import com.talnolio.jrebel.remoting.util.RemotingNotifier;

public class RemotingContext {

  protected RemotingNotifier notifier;
  protected RemoteServers servers;
  protected RemoteServerConfigurations configurations;
  protected SyncOperationCompletion syncCompletion;
  protected SyncCounter syncCounter;
  protected RemoteSyncStatsAppender statsAppender;
  protected LicenseServerStatistics licenseServerStatistics;
  protected RemoteSyncStatsStore statsStore;
  protected RemotingMetrics metrics;

  public synchronized RemotingNotifier getNotifier() {
    if (notifier == null) {
      notifier = new RemotingNotifier();
    }
    return notifier;
  }

  public synchronized RemoteServers getServers() {
    if (servers == null) {
      servers = new RemoteServers();
    }
    return servers;
  }

  /**
   * Creates RemoteServers if needed, so before any sync this returns empty default settings rather
   * than null.
   */
  public SyncOperationSettings getSyncOperationSettings() {
    return getServers().getSyncOperationSettings();
  }

  public synchronized RemoteServerConfigurations getConfigurations() {
    if (configurations == null) {
      configurations = new RemoteServerConfigurations();
    }
    return configurations;
  }

  public synchronized SyncOperationCompletion getSyncCompletion() {
    if (syncCompletion == null) {
      // The new instance is built while this context's lock is held. Java monitors are reentrant,
      // so a getter called from the same thread during construction still proceeds.
      syncCompletion = new SyncOperationCompletion(this);
    }
    return syncCompletion;
  }

  public synchronized SyncCounter getSyncCounter() {
    if (syncCounter == null) {
      syncCounter = new SyncCounter();
    }
    return syncCounter;
  }

  public synchronized RemoteSyncStatsAppender getStatsAppender() {
    if (statsAppender == null) {
      statsAppender = new RemoteSyncStatsAppender();
    }
    return statsAppender;
  }

  public synchronized LicenseServerStatistics getLicenseServerStatistics() {
    if (licenseServerStatistics == null) {
      licenseServerStatistics = new LicenseServerStatistics();
    }
    return licenseServerStatistics;
  }

  public synchronized RemoteSyncStatsStore getStatsStore() {
    if (statsStore == null) {
      statsStore = new RemoteSyncStatsStore();
    }
    return statsStore;
  }

  public synchronized RemotingMetrics getMetrics() {
    if (metrics == null) {
      // Like getSyncCompletion, this hands the context to the new object, so the context outlives
      // any single sync operation.
      metrics = new RemotingMetrics(this);
    }
    return metrics;
  }
}
