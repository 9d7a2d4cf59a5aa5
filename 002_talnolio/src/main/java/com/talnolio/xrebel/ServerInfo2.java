/*
 * Declares accessors for a server's name and version.
 */
package com.talnolio.xrebel;

public interface ServerInfo2 {
    String getServerName();
    String getServerVersion();
}
