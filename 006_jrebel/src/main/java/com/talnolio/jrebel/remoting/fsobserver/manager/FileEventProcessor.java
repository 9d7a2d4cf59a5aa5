package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * Follows the managed files of one project: it compares them with the state of the last sync to
 * list the pending changes, and runs the syncs of the project. The IDE part supplies the project,
 * the threads and the scheduling of the sync.
 */
public abstract class FileEventProcessor {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessor.class);

  /** Last modified times of the managed files at the last sync, by source path. */
  private final Map<String, Long> syncedState = new HashMap<String, Long>();
  /**
   * The managed files at the last sync, by source path, so one deleted since keeps its remote path and type; the next
   * sync queues it as deleted, and the transaction removes it where the server has it.
   */
  private final Map<String, RebelFile> syncedFiles = new HashMap<String, RebelFile>();
  /**
   * Volatile, so the UI thread reads the latest list. It is always replaced by a new unmodifiable
   * list, never changed in place.
   */
  private volatile List<ActionPair> pendingChanges = Collections.emptyList();

  protected abstract BaseRemoteModule getRemotingProject();

  protected abstract String getProjectName();

  protected abstract File getProjectRoot();

  protected abstract void runAsync(String message, Runnable runnable);

  protected abstract void scheduleSync(String eventName, BaseRemoteModule remoteProject, SyncOperationSettings settings);

  protected abstract void executeInUI(Runnable r);

  protected abstract boolean isSyncOnBuild();

  /** Called in the UI thread after the pending changes were listed again. */
  public void onActionListChanged(List<ActionPair> actions) {
  }

  public List<ActionPair> getActionListPendingChanges() {
    return pendingChanges;
  }

  /** Lists the pending changes in the background. */
  void refresh(String message) {
    runAsync(message, () -> {
      BaseRemoteModule project = getRemotingProject();
      if (project == null) {
        // Without a configuration, the previous pending list stays as it is.
        consoleLog.warn("[Project " + getProjectName() + "] No remote configuration to follow in " + getProjectRoot());
        return;
      }
      updatePendingChanges(project);
    });
  }

  /**
   * Synchronizes the project's managed files in the background, to the given servers or, when
   * none are given, to the project's servers.
   */
  void sync(String eventName, final List<RemoteServerConfiguration> servers) {
    runAsync(eventName, () -> {
      BaseRemoteModule project = getRemotingProject();
      if (project == null) {
        consoleLog.warn("[Project " + getProjectName() + "] Not synchronized: no remote configuration");
        return;
      }
      project.collectFilesForSync();
      // syncedState is the lock for both maps; updatePendingChanges takes the same lock.
      synchronized (syncedState) {
        // Starts from the files of the last sync. Each file still managed is removed, so what
        // remains was deleted since then.
        Map<String, RebelFile> deleted = new HashMap<String, RebelFile>(syncedFiles);
        syncedState.clear();
        syncedFiles.clear();
        for (RebelFile file : project.getManagedFiles()) {
          // The new state is recorded when the sync is scheduled, not when it finishes.
          syncedState.put(file.getSource().getPath(), file.getSource().lastModified());
          syncedFiles.put(file.getSource().getPath(), file);
          deleted.remove(file.getSource().getPath());
        }
        for (RebelFile file : deleted.values()) {
          // Deletions are queued explicitly, because the managed files no longer include them.
          project.addFilesForSync(file, OpType.fileDeleted);
        }
      }
      // A null list means the project's own servers; an empty list is passed on as it is.
      SyncOperationSettings settings = new SyncOperationSettings(servers != null ? servers : project.getRemoteServersForSync(), true);
      scheduleSync(eventName, project, settings);
      // Listed right after the new state, so the list is empty unless files changed in between.
      updatePendingChanges(project);
    });
  }

  private void updatePendingChanges(BaseRemoteModule project) {
    List<ActionPair> changes = new ArrayList<ActionPair>();
    synchronized (syncedState) {
      // Works on a copy, so the recorded state is not changed. Paths left after the loop belong to
      // files that are gone.
      Map<String, Long> unseen = new HashMap<String, Long>(syncedState);
      for (RebelFile file : project.getManagedFiles()) {
        Long synced = unseen.remove(file.getSource().getPath());
        // A file without an entry, or with any other modification time (older ones too), counts as
        // modified. Example: recorded 1000, now 900 → modified.
        if (synced == null || synced != file.getSource().lastModified()) {
          changes.add(new ActionPair(file, OpType.fileModified));
        }
      }
      for (String deleted : unseen.keySet()) {
        // syncedFiles is always filled together with syncedState, so every key here has a file.
        changes.add(new ActionPair(syncedFiles.get(deleted), OpType.fileDeleted));
      }
    }
    final List<ActionPair> pending = Collections.unmodifiableList(changes);
    pendingChanges = pending;
    // The UI callback gets the same list that was just stored.
    executeInUI(() -> onActionListChanged(pending));
  }
}
