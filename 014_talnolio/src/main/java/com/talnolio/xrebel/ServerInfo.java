package com.talnolio.xrebel;

import com.talnolio.xrebel.container.ContainerIdentifier;

/**
 * Supplies the name and version of the host server for system info.
 */
public interface ServerInfo {

  String getServerName();

  String getServerVersion();

  /**
   * The server this JVM runs; identified on first use.
   */
  static ServerInfo current() {
    return new ContainerIdentifier();
  }

}
