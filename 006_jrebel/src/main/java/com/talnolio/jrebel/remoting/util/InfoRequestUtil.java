package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerStatus;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * The info request to a remote server (GET &lt;server url&gt;/remoting/info, answered with a JSON object
 * holding the server's "version"), and the HTTP plumbing that the sync requests share with it.
 */
public class InfoRequestUtil {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(InfoRequestUtil.class);

  /** Path under the server URL where the remote end answers. */
  public static final String REMOTING_PATH = "remoting";
  /**
   * Carries the server authentication password. It is sent only when that authentication is on and
   * a password is set.
   */
  public static final String HEADER_PASSWORD = "Remoting-Password";

  /** Progress of a connection check: a message, whether it is good news, and whether it is the last. */
  public interface Listener {
    /**
     * A status of false with finished true ends a failed check.
     */
    void onStatus(String message, boolean status, boolean finished);
  }

  /**
   * Checks in the background that the edited configuration reaches its server. The status of the
   * server being edited is set from the result, and a reachable server refreshes the remote
   * metrics cache.
   */
  public static void checkConnection(final RemotingContext context, final RemoteServerConfiguration server,
                                     final RemoteServerConfiguration config, final Listener listener) {
    // This first call runs on the caller's thread; every later call comes from the check thread.
    listener.onStatus("Connecting to " + config.getUrl() + " ...", true, false);
    Thread thread = new Thread(() -> {
      try {
        JSONObject info = requestInfo(config, null);
        // The status goes to the stored server, although the request used the edited config.
        server.setStatus(RemoteServerStatus.ONLINE);
        listener.onStatus("Connection successful, remote server version " + info.optString("version", "unknown"), true, true);
        // Metrics are refreshed only after a successful answer.
        context.getMetrics().updateRemoteStatsCache(config);
      } catch (RemotingException e) {
        server.setStatus(RemoteServerStatus.OFFLINE);
        listener.onStatus(e.getMessage(), false, true);
      } catch (RuntimeException e) {
        consoleLog.error("Connection check failed", e);
        listener.onStatus(String.valueOf(e), false, true);
      }
    }, "remoting-connection-check");
    // Daemon, so a hanging check never keeps the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  public static JSONObject requestInfo(RemoteServerConfiguration config, Map<String, String> headers) throws RemotingException {
    HttpURLConnection connection = openConnection(config, "info", headers);
    try {
      return readJsonAnswer(connection);
    } finally {
      // Runs on failure too, so the connection is always released.
      connection.disconnect();
    }
  }

  /** Opens a connection to &lt;server url&gt;/remoting/&lt;action&gt; with the configured authentication. */
  public static HttpURLConnection openConnection(RemoteServerConfiguration config, String action, Map<String, String> headers) throws RemotingException {
    URI uri = UriUtil.appendPath(config.getUrl(), REMOTING_PATH + "/" + action);
    try {
      HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
      // A zero or negative timeout keeps HttpURLConnection's own timeouts.
      if (config.getTimeout() > 0) {
        connection.setConnectTimeout(config.getTimeout());
        connection.setReadTimeout(config.getTimeout());
      }
      if (config.isUseServerAuthentication() && config.getServerAuthenticationPassword() != null) {
        connection.setRequestProperty(HEADER_PASSWORD, config.getServerAuthenticationPassword());
      }
      if (config.isUseHttpBasicAuthentication()) {
        String credentials = config.getHttpBasicAuthenticationUser() + ":" + config.getHttpBasicAuthenticationPassword();
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      // Extra headers are set last, so they replace same-named ones set above. Entries with null
      // values are skipped.
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          if (header.getValue() != null) {
            connection.setRequestProperty(header.getKey(), header.getValue());
          }
        }
      }
      // The connection is not opened yet, so callers can still set the method, body and headers.
      return connection;
    } catch (IOException e) {
      throw toRemotingException(e);
    }
  }

  /**
   * Reads the server's JSON answer. A non-2xx answer becomes a RemotingException with the code
   * from its "error" value.
   */
  public static JSONObject readJsonAnswer(HttpURLConnection connection) throws RemotingException {
    try {
      int status = connection.getResponseCode();
      // Checked before any body is read, so an authentication failure never depends on what the
      // server wrote.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new RemotingException(ErrorCode.ERR_AUTHENTICATION, "HTTP " + status);
      }
      // getErrorStream may give null, which counts as an empty body.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String body = in == null ? "" : read(in);
      JSONObject answer = parse(body);
      // This also rejects 1xx and 3xx answers. A missing or unparseable body leaves error null.
      if (status < 200 || status >= 300) {
        String error = answer == null ? null : answer.optString("error", null);
        throw new RemotingException(ErrorCode.fromServerValue(error), "HTTP " + status + (error == null ? "" : " " + error));
      }
      // A 2xx answer must hold a JSON object.
      if (answer == null) {
        throw new RemotingException(ErrorCode.ERR_SERVER, "unexpected answer from " + connection.getURL());
      }
      return answer;
    } catch (IOException e) {
      throw toRemotingException(e);
    }
  }

  private static JSONObject parse(String body) {
    try {
      // Blank or invalid JSON gives null, so the caller picks the error.
      return body.trim().isEmpty() ? null : new JSONObject(body);
    } catch (JSONException e) {
      return null;
    }
  }

  private static String read(InputStream in) throws IOException {
    // Closes the given stream. The bytes are decoded as UTF-8.
    try (InputStream input = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = input.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** Failures to reach the server are connection failures; other I/O errors are server errors. */
  public static RemotingException toRemotingException(IOException e) {
    // A SocketTimeoutException from either connect or read counts as a connection failure.
    if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException
        || e instanceof SocketTimeoutException) {
      return new RemotingException(ErrorCode.CONNECTION_FAILURE, e);
    }
    return new RemotingException(ErrorCode.ERR_SERVER, e);
  }
}
