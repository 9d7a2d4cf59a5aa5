package com.talnolio.broker.protocol.model;

/**
 * A module (rebel-remote.xml id) deployed in a JVM behind the broker.
 */
public class RemoteModule {

  private final long id;
  private final String remoteId;

  public RemoteModule(long id, String remoteId) {
    this.id = id;
    this.remoteId = remoteId;
  }

  public long getId() {
    return id;
  }

  public String getRemoteId() {
    return remoteId;
  }

  @Override
  public String toString() {
    // Prints as remoteId#id. For example, remoteId "app" with id 7 prints "app#7".
    return remoteId + "#" + id;
  }
}
