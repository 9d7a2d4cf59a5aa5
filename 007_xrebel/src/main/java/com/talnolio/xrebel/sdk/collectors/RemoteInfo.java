/*
 * Immutable link to a remote caller: its id, whether that id is an open primary context here
 * according to CurrentSinks.isActive, and its trace flag. The no-argument form means no remote id
 * is set.
 */
package com.talnolio.xrebel.sdk.collectors;

public class RemoteInfo {

  public final String remoteId;
  public final boolean parentIsLocal;
  public final boolean traceEnabled;

  RemoteInfo() {
    this(null, false, false);
  }

  public RemoteInfo(String remoteId, boolean parentIsLocal, boolean traceEnabled) {
    this.remoteId = remoteId;
    this.parentIsLocal = parentIsLocal;
    this.traceEnabled = traceEnabled;
  }

  public boolean xrebelConfigured() {
    return remoteId != null;
  }
}
