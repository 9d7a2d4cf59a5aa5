package com.talnolio.xrebel;

/**
 * Supplies the name and version of the host server for system info.
 */
public interface ServerInfo {

  String getServerName();

  String getServerVersion();

}
