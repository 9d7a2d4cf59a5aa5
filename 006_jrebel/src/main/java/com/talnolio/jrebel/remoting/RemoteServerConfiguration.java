/*
 * Holds the settings for one remote sync server, copies and compares them, and converts them to
 * and from a JSON storage string. toStorageString goes through toJson, which writes the id and
 * booleans as strings and leaves out null fields. fromStorageString parses the text and hands the
 * object to fromJson, which reads each key back and returns null when the URL fails parseUrl.
 * Status, timeout and the broker fields live only at runtime: toJson never writes them, and equals
 * and hashCode ignore them. Two static loggers are created when the class loads and are shared by
 * every instance.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Configuration for remote server that consists of:
 * <ul>
 * <li>Name - configurable name of remote server.
 * <li>Status/Condition - {@link RemoteServerStatus}
 * <li>Sync enabled - is synchronization enabled for that specific remote server.
 * <li>URL - synchronization URL.
 * <li>Delete files on server - shall the files be deleted from the remote server as well if they have been deleted form a local watched area.
 * <li>Use server authentication - support for server authentication.
 * <li>Authentication password - the password for server authentication.
 * <li>Use HTTP Basic authentication - support for HTTP basic authentication.
 * <li>Authentication user - the user name for HTTP basic authentication.
 * <li>Authentication password - the password for HTTP basic authentication.
 * </ul>
 */
public class RemoteServerConfiguration {
  /**
   * Obtained from the JRebelClientAdapter singleton when the class loads; used for the trace,
   * debug, warn and error lines in setters and parsing, while consoleLog is used only by
   * fromStorageString.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerConfiguration.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServerConfiguration.class);

  /**
   * Keys shared by toJson and fromJson; renaming one makes previously stored strings lose that
   * field when read back.
   */
  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_SYNC_ENABLED = "syncEnabled";
  private static final String JSON_KEY_URL = "url";
  private static final String JSON_KEY_DELETE_FILES_ON_SERVER = "deleteFilesOnServer";
  private static final String JSON_KEY_USE_SERVER_AUTHENTICATION = "useServerAuthentication";
  private static final String JSON_KEY_SERVER_AUTHENTICATION_PASSWORD = "serverAuthenticationPassword";
  private static final String JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION = "useHttpBasicAuthentication";
  private static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER = "httpBasicAuthenticationUser";
  private static final String JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD = "httpBasicAuthenticationPassword";

  private Integer id;
  private String name;
  /**
   * Starts as UNKNOWN in every new instance, including those built by fromJson, because status is
   * never written to storage; makeCopy carries it over, but equals ignores it.
   */
  private RemoteServerStatus status = RemoteServerStatus.UNKNOWN;
  private boolean syncEnabled;
  private URI url;
  /**
   * fromJson keeps this true unless the stored value is exactly "false", so a missing or malformed
   * entry still means delete.
   */
  private boolean deleteFilesOnServer = true; // default
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;
  private transient int timeout; // Not included in storage.
  /** Set for a server reached through a broker; like timeout, not stored and not compared. */
  private transient boolean brokerServer;
  /**
   * Runtime-only like brokerServer: copied by makeCopy but not stored, not compared and not shown
   * by toString.
   */
  private transient String brokerJvmId;

  /**
   * Field-by-field copy that includes status and the runtime-only timeout and broker fields, which
   * toJson and fromJson would drop; the URI and String references are shared, which is harmless
   * because both types are immutable.
   */
  public RemoteServerConfiguration makeCopy() {
    RemoteServerConfiguration remoteServer = new RemoteServerConfiguration();
    remoteServer.id = this.id;
    remoteServer.name = this.name;
    remoteServer.status = this.status;
    remoteServer.syncEnabled = this.syncEnabled;
    remoteServer.url = this.url;
    remoteServer.timeout = this.timeout;
    remoteServer.brokerServer = this.brokerServer;
    remoteServer.brokerJvmId = this.brokerJvmId;
    remoteServer.deleteFilesOnServer = this.deleteFilesOnServer;
    remoteServer.useServerAuthentication = this.useServerAuthentication;
    remoteServer.serverAuthenticationPassword = this.serverAuthenticationPassword;
    remoteServer.useHttpBasicAuthentication = this.useHttpBasicAuthentication;
    remoteServer.httpBasicAuthenticationUser = this.httpBasicAuthenticationUser;
    remoteServer.httpBasicAuthenticationPassword = this.httpBasicAuthenticationPassword;
    return remoteServer;
  }

  /**
   * Only the URL decides validity; fromJson never returns an instance without one, but the
   * no-argument constructor and setUrl(null) can produce one.
   */
  public boolean isValid() {
    return url != null;
  }

  public void setId (Integer id) {
    this.id = id;
  }

  public RemoteServerConfiguration setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * Returns true only when the new status differs from the old one, compared with != by reference,
   * so callers can react only to real transitions.
   */
  public boolean setStatus(RemoteServerStatus status) {
    boolean changed = this.status != status;
    this.status = status;
    return changed;
  }

  /**
   * Compares only stored settings; two instances that differ just in status, timeout or broker
   * fields are equal, matching the fields hashCode uses.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RemoteServerConfiguration that = (RemoteServerConfiguration) o;

    return syncEnabled == that.syncEnabled
        && deleteFilesOnServer == that.deleteFilesOnServer
        && safeEquals(id, that.id)
        && safeEquals(name, that.name)
        && settingsEqual(that);
  }

  /**
   * Covers the URL and both authentication schemes; every reference comparison goes through
   * safeEquals, so nulls on both sides count as equal.
   */
  private boolean settingsEqual(@NotNull RemoteServerConfiguration that) {
    return useServerAuthentication == that.useServerAuthentication &&
              useHttpBasicAuthentication == that.useHttpBasicAuthentication &&
              safeEquals(url, that.url) &&
              safeEquals(serverAuthenticationPassword, that.serverAuthenticationPassword) &&
              safeEquals(httpBasicAuthenticationUser, that.httpBasicAuthenticationUser) &&
              safeEquals(httpBasicAuthenticationPassword, that.httpBasicAuthenticationPassword);
  }

  /**
   * Mixes the same ten fields as equals with the usual multiply-by-31 scheme. For a fresh instance
   * only deleteFilesOnServer is set: the result stays 0 through url, becomes 1 at
   * deleteFilesOnServer, then 31, 961, 29791, 923521 and finally 28629151.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (syncEnabled ? 1 : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (deleteFilesOnServer ? 1 : 0);
    result = 31 * result + (useServerAuthentication ? 1 : 0);
    result = 31 * result + (serverAuthenticationPassword != null ? serverAuthenticationPassword.hashCode() : 0);
    result = 31 * result + (useHttpBasicAuthentication ? 1 : 0);
    result = 31 * result + (httpBasicAuthenticationUser != null ? httpBasicAuthenticationUser.hashCode() : 0);
    result = 31 * result + (httpBasicAuthenticationPassword != null ? httpBasicAuthenticationPassword.hashCode() : 0);
    return result;
  }
  /**
   * Null-tolerant equality: two nulls are equal, one null is not, otherwise the left operand's
   * equals decides.
   */
  private static boolean safeEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public String getName() {
    return name;
  }

  public RemoteServerStatus getStatus() {
    return status;
  }

  /**
   * A name made only of whitespace is treated as missing, so the URL text is used, and the fixed
   * placeholder when there is no URL either.
   */
  public String getNameOrUrl() {
    if (name != null && !name.trim().isEmpty()) {
      return name;
    } else {
      return url != null ? url.toString() : "<missing-url>";
    }
  }

  @NotNull
  public RemoteServerConfiguration setSyncEnabled(boolean syncEnabled) {
    // Logged before the assignment and for both true and false, and it uses getNameOrUrl, so when
    // fromJson calls this before setUrl the line can show "<missing-url>".
    log.debug("Sync enabled for remote server: {}", getNameOrUrl());
    this.syncEnabled = syncEnabled;
    return this;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setUrl(URI url) {
    log.trace("setUrl url='" + url + "'");
    this.url = url;
  }

  public URI getUrl() {
    return url;
  }

  /**
   * No range check; any int, including zero or negative, is kept and only shows up in toString and
   * copies.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public int getTimeout() {
    return timeout;
  }

  public boolean isBrokerServer() {
    return brokerServer;
  }

  public void setBrokerServer(boolean brokerServer) {
    this.brokerServer = brokerServer;
  }

  /** The id of the JVM behind the broker that the sync goes to. */
  public String getBrokerJvmId() {
    return brokerJvmId;
  }

  public void setBrokerJvmId(String brokerJvmId) {
    this.brokerJvmId = brokerJvmId;
  }

  @Deprecated
  public void setDeleteFilesOnServer(boolean deleteFilesOnServer) {
    this.deleteFilesOnServer = deleteFilesOnServer;
  }

  @Deprecated
  public boolean isDeleteFilesOnServer() {
    return deleteFilesOnServer;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
    this.useServerAuthentication = useServerAuthentication;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
    this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
    this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
    this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  /**
   * Leaves out both passwords, the Basic user, deleteFilesOnServer and the broker fields, which is
   * why the debug line in fromJson can print the whole object.
   */
  @Override
  public String toString() {
    return "RemoteServer id[" + id + "] name[" + name + "] status[" + status + "] syncEnabled[" + syncEnabled + "] url[" + url + "] timeout[" + timeout + "] serverAuth[" + useServerAuthentication + "] httpBasicAuth[" + useHttpBasicAuthentication + "]";
  }

  @Nullable
  public static URI parseUrl(@Nullable String urlString) {
    log.trace("parseUrl urlString='" + urlString + "'");
    if (StringUtils.isBlank(urlString)) {
      return null;
    }
    try {
      URI u = new URI(urlString.trim());
      // Called only for its side effect: toURL throws for a relative URI or an unknown protocol,
      // which the catch turns into null.
      u.toURL();
      String scheme = u.getScheme();
      if (!"http".equals(scheme) && !"https".equals(scheme)) {
        return null;
      }
      if (StringUtils.isBlank(u.getHost())) {
        return null;
      }
      return u;
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean isLocalhostUrl(@Nullable String urlString) {
    URI u = parseUrl(urlString);
    if (u == null) {
      return false;
    }
    // URI.getHost() returns IPv6 literals enclosed in square brackets
    String lowerCaseHost = u.getHost().toLowerCase(Locale.US);
    return new HashSet<String>(Arrays.asList("localhost", "127.0.0.1", "[::1]")).contains(lowerCaseHost);
  }

  /**
   * Serializes remote server configuration to storage string.
   *
   * @return storage string
   */
  @NotNull
  public String toStorageString() {
    return toJson().toString();
  }

  /**
   * The id becomes a decimal string and every boolean becomes "true" or "false", so fromJson
   * compares text rather than JSON booleans; null fields are omitted, and fromJson then leaves
   * their defaults in place.
   */
  @NotNull
  JSONObject toJson() {
    JSONObject object = new JSONObject();
    if (id != null) {
      object.put(JSON_KEY_ID, String.valueOf(id));
    }
    if (name != null) {
      object.put(JSON_KEY_NAME, name);
    }
    object.put(JSON_KEY_SYNC_ENABLED, Boolean.toString(syncEnabled));
    if (url != null) {
      object.put(JSON_KEY_URL, url.toString());
    }
    object.put(JSON_KEY_DELETE_FILES_ON_SERVER, Boolean.toString(deleteFilesOnServer));
    object.put(JSON_KEY_USE_SERVER_AUTHENTICATION, Boolean.toString(useServerAuthentication));
    if (serverAuthenticationPassword != null) {
      object.put(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD, serverAuthenticationPassword);
    }
    object.put(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION, Boolean.toString(useHttpBasicAuthentication));
    if (httpBasicAuthenticationUser != null) {
      object.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER, httpBasicAuthenticationUser);
    }
    if (httpBasicAuthenticationPassword != null) {
      object.put(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD, httpBasicAuthenticationPassword);
    }
    return object;
  }

  /**
   * @return remote server configuration or <b>null</b> if storage string is invalid
   */
  @Nullable
  public static RemoteServerConfiguration fromStorageString(@Nullable String storageString) {
    // A null, empty or whitespace-only string is rejected before JSON parsing; logging it here is
    // harmless because it carries no content.
    if (storageString == null || storageString.trim().isEmpty()) {
      consoleLog.debug("Invalid remote server [" + storageString + "]");
      return null;
    }
    try {
      // Only JSONException is handled; fromJson signals a bad URL by returning null, which passes
      // straight through.
      return fromJson(new JSONObject(storageString));
    } catch (JSONException e) {
      // The descriptor may contain passwords, so its content is not logged
      consoleLog.error("Invalid server descriptor");
      return null;
    }
  }

  /**
   * Name and syncEnabled are applied before the URL check, but the whole object is discarded if
   * the URL is invalid, so a partly filled instance never escapes. Booleans match the exact
   * lowercase text "true", so "TRUE" or "yes" become false.
   */
  @Nullable
  static RemoteServerConfiguration fromJson(JSONObject object) {
    RemoteServerConfiguration config = new RemoteServerConfiguration();
    String name = object.optString(JSON_KEY_NAME, null);
    if (name != null) {
      config.setName(name);
    }
    String syncEnabled = object.optString(JSON_KEY_SYNC_ENABLED, null);
    if (syncEnabled != null) {
      config.setSyncEnabled("true".equals(syncEnabled));
    }
    String url = object.optString(JSON_KEY_URL, null);
    URI u = parseUrl(url);
    if (u != null) {
      config.setUrl(u);
      String deleteFilesOnServer = object.optString(JSON_KEY_DELETE_FILES_ON_SERVER, null);
      if (deleteFilesOnServer != null) {
        // Inverted test compared with the other flags: any value other than exactly "false" keeps
        // deletion on.
        config.setDeleteFilesOnServer(!"false".equals(deleteFilesOnServer));
      }
      String useServerAuthentication = object.optString(JSON_KEY_USE_SERVER_AUTHENTICATION, null);
      if (useServerAuthentication != null) {
        config.setUseServerAuthentication("true".equals(useServerAuthentication));
      }
      String serverAuthenticationPassword = object.optString(JSON_KEY_SERVER_AUTHENTICATION_PASSWORD, null);
      if (serverAuthenticationPassword != null) {
        config.setServerAuthenticationPassword(serverAuthenticationPassword);
      }
      String useHttpBasicAuthentication = object.optString(JSON_KEY_USE_HTTP_BASIC_AUTHENTICATION, null);
      if (useHttpBasicAuthentication != null) {
        config.setUseHttpBasicAuthentication("true".equals(useHttpBasicAuthentication));
      }
      String httpBasicAuthenticationUser = object.optString(JSON_KEY_HTTP_BASIC_AUTHENTICATION_USER, null);
      if (httpBasicAuthenticationUser != null) {
        config.setHttpBasicAuthenticationUser(httpBasicAuthenticationUser);
      }
      String httpBasicAuthenticationPassword = object.optString(JSON_KEY_HTTP_BASIC_AUTHENTICATION_PASSWORD, null);
      if (httpBasicAuthenticationPassword != null) {
        config.setHttpBasicAuthenticationPassword(httpBasicAuthenticationPassword);
      }
      String id = object.optString(JSON_KEY_ID, null);
      // An empty id is treated like a missing one. Example: "12" gives 12, while "abc" or
      // "99999999999" (beyond int range) throws NumberFormatException, logs a warning and leaves
      // the id null, yet the configuration is still returned.
      if (id != null && !id.isEmpty()) {
        try {
          config.setId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
          log.warn("Failed to parse server id {}, leaving null", id);
        }
      } else {
        log.debug("Server {} is missing id", config);
      }
      return config;
    } else {
      // The raw URL string is logged, not the descriptor, so passwords stay out of this line.
      log.error("Couldn't parse remote server URL [" + url + "]");
      return null;
    }
  }

  public Integer getId () {
    return id;
  }
}
