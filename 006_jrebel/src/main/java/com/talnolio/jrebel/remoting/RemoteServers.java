/*
 * Schedules a project's sync onto its remote servers and shares one SyncOperation between
 * overlapping requests. Each scheduleSync call takes one unit of work on the operation through
 * getOrCreateSyncOperation and gives it back in a finally block. The operation therefore
 * completes, and notifies its listeners, only once every overlapping call and any work the servers
 * added has been released. A new operation is created only when none exists or the previous one
 * has finished.
 */
package com.talnolio.jrebel.remoting;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServers {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServers.class);
  /**
   * Read without a lock in getSyncOperationSettings, and written only under this object's monitor
   * in getOrCreateSyncOperation.
   */
  private volatile SyncOperation syncOperation;

  public SyncOperation scheduleSync(@NotNull BaseRemoteModule project, @Nullable SyncOperation.Listener listener) {
    return scheduleSync(project, listener, new SyncOperationSettings());
  }

  public SyncOperation scheduleSync(@NotNull BaseRemoteModule project, @Nullable SyncOperation.Listener listener, SyncOperationSettings settings) {
    boolean listenerSetForErrorReporting = false;
    consoleLog.debug("[Project " + project.getName() + "] Scheduling sync with " + project.getFilesForSync().size() + " actions");
    // The returned operation already counts this call's work. The decrementWork in the finally
    // block releases it; without that, the count never reaches zero and no listener ever fires.
    SyncOperation syncOperation = getOrCreateSyncOperation(project, settings);
    try {
      // Servers named by the settings (a sync to a chosen server) take the place of the project's own.
      List<RemoteServerConfiguration> serverConfigurations = settings.getServers().isEmpty() ? project.getRemoteServersForSync() : settings.getServers();
      for (RemoteServerConfiguration serverConfiguration : serverConfigurations) {
        // Returns null for an invalid configuration whose URL is not yet known. Projects that name
        // the same URL share one RemoteServer.
        RemoteServer server = syncOperation.addServer(serverConfiguration);
        if (server != null) {
          // Register the listener at most once, on the first valid server
          if (!listenerSetForErrorReporting && listener != null) {
            syncOperation.addListener(listener);
            listenerSetForErrorReporting = true;
          }
          server.scheduleSync(project, syncOperation);
        } else {
          consoleLog.warn(project.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + serverConfiguration);
        }
      }
    } finally {
      syncOperation.decrementWork();
    }
    // No valid server took the listener, so notify it directly
    if (!listenerSetForErrorReporting && listener != null) {
      try {
        // With no valid server the operation never holds this listener, so it gets empty lists and
        // zero elapsed time, and a caller waiting on it still sees completion.
        listener.finished(Collections.<Transaction>emptyList(), Collections.<Transaction>emptyList(), 0);
      } catch (Throwable t) {
        consoleLog.error(t);
      }
    }
    return syncOperation;
  }

  /** The settings of the latest sync operation (empty settings before the first). */
  public SyncOperationSettings getSyncOperationSettings() {
    SyncOperation operation = syncOperation;
    return operation == null ? new SyncOperationSettings() : operation.getSettings();
  }

  private synchronized SyncOperation getOrCreateSyncOperation(BaseRemoteModule project, SyncOperationSettings settings) {
    if (syncOperation == null || syncOperation.hasFinished()) {
      consoleLog.debug("Starting new remote synchronization operation");
      syncOperation = new SyncOperation(project, settings);
      RemoteServer.clearExecutors();
    }
    // Checking for a finished operation and incrementing under one lock means concurrent callers
    // join the same operation rather than each creating one.
    syncOperation.incrementWork();
    return syncOperation;
  }
}
