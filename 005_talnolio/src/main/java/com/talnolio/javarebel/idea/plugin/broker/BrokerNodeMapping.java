/*
 * Indexes RemoteServerModule objects by a string key, so that sync results can be traced back to
 * the module they concern.
 */
package com.talnolio.javarebel.idea.plugin.broker;

import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class BrokerNodeMapping {
  private final HashMap<String, RemoteServerModule> remoteServerModulesByRemoteID = new HashMap<String, RemoteServerModule>();

  @Nullable
  public RemoteServerModule getRemoteServerModuleByRemoteID(String remoteID) {
    return remoteServerModulesByRemoteID.get(remoteID);
  }

  public void registerRemoteServerModule(RemoteServerModule remoteServerModule) {
    // The key is the JVM id joined directly to the remote id, with no separator, so every lookup
    // must build exactly the same string.
    remoteServerModulesByRemoteID.put(remoteServerModule.getJvm().getId() + remoteServerModule.getRemoteId(), remoteServerModule);
  }

}
