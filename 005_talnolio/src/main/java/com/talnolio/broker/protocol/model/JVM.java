package com.talnolio.broker.protocol.model;

import java.util.List;
import java.util.UUID;

/**
 * A JVM connected to the broker: whether it accepts sync (remoting), its debugger port and modules.
 */
public class JVM {

  private final UUID id;
  private final String name;
  private final boolean remoting;
  /**
   * This is an Integer, not an int, so a JVM may have no debugger port. Check for null before
   * unboxing.
   */
  private final Integer debuggerPort;
  private final List<RemoteModule> remoteModules;

  public JVM(UUID id, String name, boolean remoting, Integer debuggerPort, List<RemoteModule> remoteModules) {
    this.id = id;
    this.name = name;
    this.remoting = remoting;
    this.debuggerPort = debuggerPort;
    // The list is stored as passed in, without a copy, so later changes by the caller show through
    // getRemoteModules.
    this.remoteModules = remoteModules;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean getRemoting() {
    return remoting;
  }

  public Integer getDebuggerPort() {
    return debuggerPort;
  }

  public List<RemoteModule> getRemoteModules() {
    return remoteModules;
  }

  @Override
  public String toString() {
    return "JVM[" + id + ", " + name + ", modules=" + remoteModules + "]";
  }
}
