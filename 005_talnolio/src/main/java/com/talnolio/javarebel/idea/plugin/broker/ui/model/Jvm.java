/*
 * Models one remote JVM inside a Zone: its identity, sync and debugger flags, debugger connection
 * details and a thread-synchronized list of RemoteServerModule entries. The sync URL and the
 * debugger URI are not stored in final form but derived on each read from the owning Zone's
 * Broker, so they follow the broker's current proxy port and base URL. Equality uses only id and
 * zone, so name, flags and modules do not affect map or list lookups.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Jvm implements BrokerModelEntity {
  private final String id;
  private final Zone zone;
  private final String name;
  /**
   * Wrapped with Collections.synchronizedList so single add and remove calls are atomic; callers
   * iterating the returned list must synchronize on it themselves.
   */
  private final List<RemoteServerModule> modules = Collections.synchronizedList(new ArrayList<>());

  private boolean syncEnabled;
  private String syncUrl;

  private boolean debuggerEnabled;
  /**
   * Not set by either constructor, so it stays null until setDebuggerConnectionDetails is called.
   */
  private String debuggerConnectionDetails;

  public Jvm(String id, Zone zone, String name) {
    // Sync and debugger start disabled and the sync URL starts null.
    this(id, zone, name, false, null, false);
  }

  public Jvm(String id, Zone zone, String name, boolean syncEnabled, String syncUrl, boolean debuggerEnabled) {
    this.id = id;
    this.zone = zone;
    this.name = name;
    this.syncEnabled = syncEnabled;
    this.syncUrl = syncUrl;
    this.debuggerEnabled = debuggerEnabled;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Zone getZone() {
    return zone;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public boolean isDebuggerEnabled() {
    return debuggerEnabled;
  }

  /**
   * The stored URL carries the placeholder host "broker-gatway.local", which is swapped for the
   * local HTTP proxy endpoint at read time.
   */
  public String getSyncUrl() {
    int proxyPort = getZone().getBroker().getHttpProxyPort();
    // A port of 1 or less means the proxy has no usable port yet, so "<PENDING>" is substituted
    // instead; with port 8080 the host becomes "localhost:8080".
    if (proxyPort <= 1) {
      return syncUrl.replace("broker-gatway.local", "<PENDING>");
    }
    return syncUrl.replace("broker-gatway.local", "localhost:" + proxyPort);
  }

  /**
   * Returns the live synchronized list, not a copy, so callers see later additions and removals.
   */
  public List<RemoteServerModule> getModules() {
    return modules;
  }

  /**
   * List add permits duplicates: adding an equal module twice stores it twice.
   */
  public List<RemoteServerModule> addModule(RemoteServerModule module) {
    modules.add(module);
    return modules;
  }

  public List<RemoteServerModule> removeModule(RemoteServerModule module) {
    // Removes only the first element equal by RemoteServerModule id.
    modules.remove(module);
    return modules;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Jvm jvm = (Jvm) o;
    return Objects.equals(id, jvm.id) && Objects.equals(zone, jvm.zone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, zone);
  }

  // Separate properties for debugger

  public void setDebuggerConnectionDetails(String debuggerConnectionDetails) {
    this.debuggerConnectionDetails = debuggerConnectionDetails;
  }

  public String getDebuggerConnectionDetails() {
    return debuggerConnectionDetails;
  }

  public URI getDebuggerUri() {
    // Keeps only scheme, host and port of the broker URL; its path, query and fragment are
    // replaced.
    URI baseUri = zone.getBroker().getUrl();
    String resourcePath = getDebuggerUriPath();
    try {
      return new URI(baseUri.getScheme(), null, baseUri.getHost(), baseUri.getPort(), resourcePath, null, null);
    } catch (URISyntaxException e) {
      // URISyntaxException is rethrown unchecked, so callers need not declare it.
      throw new RuntimeException(e);
    }
  }

  public String getDebuggerUriPath() {
    // Zone id "z1" and JVM id "j1" give "/zone/z1/j1/debug".
    return String.format("/zone/%s/%s/debug", zone.getId(), id);
  }
}
