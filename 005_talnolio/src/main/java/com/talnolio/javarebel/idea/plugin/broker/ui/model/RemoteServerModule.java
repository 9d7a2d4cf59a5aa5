/*
 * Describes one module deployed on a remote Jvm: a numeric id, the id string that the remote side
 * reports, and a sync state kept separately for each IDE Project. States are read and written
 * through a plain HashMap keyed by Project. Equality uses only the numeric id, so modules with the
 * same id count as equal even under different JVMs.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RemoteServerModule implements BrokerModelEntity {
  /**
   * Per-project sync status; RemoteServerModuleNode maps each value to a tree icon and tooltip.
   */
  public enum ModuleSyncState {
    UNKNOWN,
    MODULE_MISSING_FROM_WORKSPACE,
    MODULE_IN_WORKSPACE,
    SYNCING,
    SYNC_SUCCESS,
    SYNC_FAILED,
    BROKER_DISCONNECTED
  }

  private final long id;
  private final String remoteId;
  private final Jvm jvm;
  /**
   * Plain HashMap with no synchronization of its own.
   */
  private final Map<Project, ModuleSyncState> moduleSyncStates = new HashMap<>();

  public RemoteServerModule(long id, String remoteId, Jvm jvm) {
    this.id = id;
    this.remoteId = remoteId;
    this.jvm = jvm;
  }

  public long getId() {
    return id;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public Jvm getJvm() {
    return jvm;
  }

  public ModuleSyncState getModuleSyncState(Project project) {
    // Reading has a side effect: a project seen for the first time is recorded as UNKNOWN, so the
    // result is never null for a new project.
    if (!moduleSyncStates.containsKey(project)) {
      moduleSyncStates.put(project, ModuleSyncState.UNKNOWN);
    }
    return moduleSyncStates.get(project);
  }

  public void setModuleSyncState(Project project, ModuleSyncState moduleSyncState) {
    moduleSyncStates.put(project, moduleSyncState);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RemoteServerModule module = (RemoteServerModule) o;
    // The remote id and Jvm are ignored here and in hashCode.
    return Objects.equals(id, module.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

}
