package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * The remote servers of the IDE installation (kept in the IDE instance's storage) and each
 * module's choice among them (kept in the module's storage): no servers, the installation's
 * servers that have sync enabled, or servers picked for the module.
 */
public class RemoteServerConfigurations {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfigurations.class);

  /**
   * Each key holds a JSON array of strings. Renaming a key loses the settings already stored under
   * it.
   */
  static final String KEY_INSTANCE_SERVERS = "remoteServers";
  static final String KEY_SERVER_SELECTION = "remoteServerSelection";
  static final String KEY_EXPLICIT_SERVERS = "remoteServersExplicit";

  public enum ServerSelection {
    OFF,
    INSTANCE,
    EXPLICIT_INSTANCE
  }

  /** Told when the installation's servers or a module's choice change. */
  public interface ChangeListener {
    void changed();
  }

  /**
   * Copy-on-write lets a listener add or remove listeners while fireChanged is iterating.
   */
  private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

  public void addListener(ChangeListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  /**
   * A listener that throws is logged, and the remaining listeners are still told.
   */
  private void fireChanged() {
    for (ChangeListener listener : listeners) {
      try {
        listener.changed();
      } catch (RuntimeException e) {
        consoleLog.error(e);
      }
    }
  }

  /** The installation's servers; entries that do not parse are left out. */
  @NotNull
  public List<RemoteServerConfiguration> getInstanceServers() {
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    for (String entry : readList(IdeInstance.getInstance().storage(), KEY_INSTANCE_SERVERS)) {
      RemoteServerConfiguration server = RemoteServerConfiguration.fromStorageString(entry);
      if (server != null) {
        servers.add(server);
      }
    }
    return servers;
  }

  @NotNull
  public List<RemoteServerConfiguration> getSyncEnabledInstanceServers() {
    List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
    for (RemoteServerConfiguration server : getInstanceServers()) {
      if (server.isSyncEnabled()) {
        servers.add(server);
      }
    }
    return servers;
  }

  public boolean hasInstanceServers() {
    return !getInstanceServers().isEmpty();
  }

  /**
   * Overwrites the whole stored list and fires once. Modules keep their picked ids even when those
   * servers are gone.
   */
  public void replaceInstanceServers(List<RemoteServerConfiguration> servers) {
    List<String> entries = new ArrayList<String>();
    for (RemoteServerConfiguration server : servers) {
      entries.add(server.toStorageString());
    }
    writeList(IdeInstance.getInstance().storage(), KEY_INSTANCE_SERVERS, entries);
    fireChanged();
  }

  /** A module that never chose has no servers. */
  @NotNull
  public ServerSelection getServerSelection(IdeModule module) {
    // Stored as the constant's name. A name no constant has any more is logged and read as OFF.
    String value = module.storage().getString(KEY_SERVER_SELECTION);
    if (value != null) {
      try {
        return ServerSelection.valueOf(value);
      } catch (IllegalArgumentException e) {
        consoleLog.debug("Unknown server selection {} for module {}", value, module.getName());
      }
    }
    return ServerSelection.OFF;
  }

  public void setServerSelection(IdeModule module, ServerSelection selection) {
    module.storage().setString(KEY_SERVER_SELECTION, selection.name());
    fireChanged();
  }

  /** Turning on keeps a module's explicit choice; a module that had none uses the installation's servers. */
  public void setServerSelectionEnabled(IdeModule module, boolean enabled) {
    // Enabling a module that is already on writes nothing and fires nothing. A module turned off
    // comes back as INSTANCE, even though its picked ids are still stored.
    if (!enabled) {
      setServerSelection(module, ServerSelection.OFF);
    } else if (getServerSelection(module) == ServerSelection.OFF) {
      setServerSelection(module, ServerSelection.INSTANCE);
    }
  }

  /** Keeps the ids of the servers picked for the module. */
  public void setExplicitInstanceServers(IdeModule module, List<RemoteServerConfiguration> servers) {
    // Picks are matched by id, so servers without one cannot be picked and are left out.
    List<String> ids = new ArrayList<String>();
    for (RemoteServerConfiguration server : servers) {
      if (server.getId() != null) {
        ids.add(String.valueOf(server.getId()));
      }
    }
    writeList(module.storage(), KEY_EXPLICIT_SERVERS, ids);
    fireChanged();
  }

  /** The module syncs to picked servers, but none of them is among the installation's servers any more. */
  public boolean shouldDisableRemotingBecauseExplicitServersDeleted(IdeModule module) {
    // A module whose pick list is empty is not counted here. It just has no servers.
    return getServerSelection(module) == ServerSelection.EXPLICIT_INSTANCE
        && !readList(module.storage(), KEY_EXPLICIT_SERVERS).isEmpty()
        && getRemoteServersForModule(module).isEmpty();
  }

  public void disableRemotingBecauseExplicitServersDeleted(IdeModule module) {
    consoleLog.info("Remote servers picked for module {} were deleted, turning its remote server support off", module.getName());
    // The picks are cleared first, so this check is false afterwards. Only setServerSelection
    // fires a change.
    writeList(module.storage(), KEY_EXPLICIT_SERVERS, Collections.<String>emptyList());
    setServerSelection(module, ServerSelection.OFF);
  }

  /** Every installation server with whether it is picked for the module. */
  @NotNull
  public List<Pair<RemoteServerConfiguration, Boolean>> getExplicitServersListForUI(IdeModule module) {
    // Ids are compared as strings, the same way setExplicitInstanceServers writes them.
    Set<String> picked = new HashSet<String>(readList(module.storage(), KEY_EXPLICIT_SERVERS));
    List<Pair<RemoteServerConfiguration, Boolean>> result = new ArrayList<Pair<RemoteServerConfiguration, Boolean>>();
    for (RemoteServerConfiguration server : getInstanceServers()) {
      result.add(Pair.of(server, server.getId() != null && picked.contains(String.valueOf(server.getId()))));
    }
    return result;
  }

  /** The servers the module synchronizes to, by its server selection. */
  @NotNull
  public List<RemoteServerConfiguration> getRemoteServersForModule(IdeModule module) {
    switch (getServerSelection(module)) {
      case INSTANCE:
        return getSyncEnabledInstanceServers();
      // Picked servers count whether or not their sync is enabled, and they keep the
      // installation's order.
      case EXPLICIT_INSTANCE:
        List<RemoteServerConfiguration> servers = new ArrayList<RemoteServerConfiguration>();
        for (Pair<RemoteServerConfiguration, Boolean> server : getExplicitServersListForUI(module)) {
          if (server.getRight()) {
            servers.add(server.getLeft());
          }
        }
        return servers;
      default:
        return Collections.emptyList();
    }
  }

  private static List<String> readList(IdeStorage storage, String key) {
    String value = storage.getString(key);
    List<String> entries = new ArrayList<String>();
    // A missing or blank value gives an empty list. On malformed JSON the entries read before the
    // error are returned.
    if (value == null || value.trim().isEmpty()) {
      return entries;
    }
    try {
      JSONArray array = new JSONArray(value);
      for (int i = 0; i < array.length(); i++) {
        entries.add(array.getString(i));
      }
    } catch (JSONException e) {
      consoleLog.error("Invalid stored remote server list " + key);
    }
    return entries;
  }

  private static void writeList(IdeStorage storage, String key, List<String> entries) {
    // An empty list is written as "[]", not removed.
    storage.setString(key, new JSONArray(entries).toString());
  }
}
