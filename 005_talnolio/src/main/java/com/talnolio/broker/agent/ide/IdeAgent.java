package com.talnolio.broker.agent.ide;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ConnectionStatusListener;
import com.talnolio.broker.agent.ide.listener.HttpProxyListener;
import com.talnolio.broker.agent.ide.listener.ListenerManager;
import com.talnolio.broker.agent.ide.proxy.HttpProxy;
import com.talnolio.broker.agent.ide.proxy.TcpProxy;
import com.talnolio.broker.agent.log.ConsoleLogger;
import com.talnolio.broker.agent.metrics.IdeMetrics;
import com.talnolio.broker.protocol.model.BrokerInfo;
import com.talnolio.broker.protocol.model.JVM;
import com.talnolio.broker.protocol.model.RemoteModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IDE's connection to a broker: a WebSocket to {@link BrokerConnectionConfig#getBrokeUrl()}
 * with the token as bearer authorization. On open the IDE introduces itself
 * ({"type":"hello","name","product","productVersion"}); the broker answers with JSON messages:
 * "brokerInfo" (brokerId, licensed, licenseStatusMessage), "registered", "zones" (zone id to JVMs)
 * and "zoneUpdated" (zoneId, jvms). A failed or lost connection is retried every 10 seconds while
 * a connect is requested with retry (status RECONNECTING), else ends DISCONNECTED.
 */
public class IdeAgent {

  /**
   * Wait between a failure and the next attempt when retrying: 10000 ms is 10 seconds.
   */
  static final long RETRY_DELAY_MS = 10000;

  private final BrokerConnectionConfig connectionConfig;
  private final Consumer<String> zoneUpdateListener;
  private final ConsoleLogger consoleLogger;
  private final IdeMetrics.Sender metricsSender;
  private final String name;
  private final String product;
  private final String productVersion;
  private final Consumer<BrokerInfo> brokerInfoConsumer;

  private final List<ConnectionStatusListener> connectionListeners = new CopyOnWriteArrayList<>();
  private final ListenerManager listenerManager = new ListenerManager();
  private final Map<UUID, TcpProxy> tcpProxies = new ConcurrentHashMap<>();
  private final IdeMetrics ideMetrics = new IdeMetrics();
  /**
   * A single thread runs attempts one at a time, so a queued retry never overlaps another attempt.
   * The thread is a daemon, so it does not keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "broker-ide-agent");
    t.setDaemon(true);
    return t;
  });
  private final HttpClient client;
  private final HttpProxy httpGateway;

  /**
   * Replaced as a whole by an unmodifiable copy on each zone message, so readers never see a
   * half-built map.
   */
  private volatile Map<String, List<JVM>> zones = Collections.emptyMap();
  private volatile BrokerInfo brokerInfo;
  private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
  private volatile boolean connectRequested;
  private volatile boolean retry;
  private volatile boolean registered;
  private volatile WebSocket webSocket;

  private IdeAgent(Builder b) {
    this.connectionConfig = b.connectionConfig;
    this.zoneUpdateListener = b.zoneUpdateListener;
    this.consoleLogger = b.consoleLogger;
    this.metricsSender = b.metricsSender;
    this.name = b.name;
    this.product = b.product;
    this.productVersion = b.productVersion;
    this.brokerInfoConsumer = b.brokerInfoConsumer;
    HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
    // Without a trust manager the client keeps the JVM's default TLS context.
    if (connectionConfig.getTrustManager() != null) {
      try {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{connectionConfig.getTrustManager()}, new SecureRandom());
        clientBuilder.sslContext(ssl);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot set up TLS", e);
      }
    }
    this.client = clientBuilder.build();
    URI url = connectionConfig.getUrl();
    this.httpGateway = new HttpProxy(URI.create(url.getScheme() + "://" + url.getAuthority()), connectionConfig.getAuthToken(), client);
  }

  public static Builder builder() {
    return new Builder();
  }

  public BrokerConnectionConfig getConnectionConfig() {
    return connectionConfig;
  }

  public void registerBrokerConnectionListener(ConnectionStatusListener listener) {
    connectionListeners.add(listener);
  }

  public ListenerManager getListenerManager() {
    return listenerManager;
  }

  public IdeMetrics getIdeMetrics() {
    return ideMetrics;
  }

  public BrokerInfo getBrokerInfo() {
    return brokerInfo;
  }

  /** Zone id to the JVMs in it, as last reported. */
  public Map<String, List<JVM>> getZones() {
    return zones;
  }

  public HttpProxy getHttpGateway() {
    return httpGateway;
  }

  public boolean isConnected() {
    return status == ConnectionStatus.CONNECTED;
  }

  public boolean isConnectRequested() {
    return connectRequested;
  }

  public boolean isAgentRegistered() {
    return registered;
  }

  /** Starts connecting; with retry, failures are retried until {@link #disconnect()}. */
  public void connect(boolean retry) {
    // Both flags are set before the task is queued, so attempt sees the retry choice that goes
    // with this request.
    this.retry = retry;
    this.connectRequested = true;
    executor.execute(() -> attempt(ConnectionStatus.CONNECTING));
  }

  /**
   * Has no effect after disconnect or after a failure without retry, because both clear
   * connectRequested.
   */
  public void retryConnect() {
    if (connectRequested) {
      executor.execute(() -> attempt(ConnectionStatus.RECONNECTING));
    }
  }

  public void disconnect() {
    connectRequested = false;
    // The field is cleared before abort, so the listener's identity checks ignore this socket's
    // close or error and schedule no retry.
    WebSocket ws = webSocket;
    webSocket = null;
    if (ws != null) {
      ws.abort();
    }
    // Only a session that reached "registered" had its connected event sent, so only such a
    // session gets the disconnected event.
    boolean wasRegistered = registered;
    registered = false;
    setStatus(ConnectionStatus.DISCONNECTED, null);
    if (wasRegistered) {
      sendDisconnectedEvent();
    }
  }

  public void close() {
    disconnect();
    for (TcpProxy proxy : tcpProxies.values()) {
      proxy.stop();
    }
    httpGateway.stop();
    listenerManager.notifyHttpProxyListeners(HttpProxyListener.EventType.STOPPED, httpGateway);
    // The executor is shut down last. After this, connect's execute is rejected, so a closed agent
    // cannot be reused.
    executor.shutdownNow();
  }

  public TcpProxy getTcpProxy(UUID jvmId) {
    return tcpProxies.get(jvmId);
  }

  /** A debugger proxy to &lt;broker&gt;&lt;path&gt; for the JVM (not started). */
  public TcpProxy createTcpProxy(UUID jvmId, String path) {
    URI broker = connectionConfig.getBrokeUrl();
    TcpProxy proxy = new TcpProxy(jvmId, URI.create(broker.getScheme() + "://" + broker.getAuthority() + path), connectionConfig.getAuthToken(), client);
    tcpProxies.put(jvmId, proxy);
    return proxy;
  }

  /**
   * Runs on the executor and blocks it in join until the handshake finishes or the 10 second
   * timeout ends.
   */
  private void attempt(ConnectionStatus attemptStatus) {
    // A disconnect may arrive while this task waits in the queue or for its scheduled delay.
    if (!connectRequested) {
      return;
    }
    setStatus(attemptStatus, null);
    WebSocket.Builder builder = client.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10));
    if (connectionConfig.getAuthToken() != null) {
      builder.header("Authorization", "Bearer " + connectionConfig.getAuthToken());
    }
    try {
      WebSocket ws = builder.buildAsync(connectionConfig.getBrokeUrl(), new Listener()).join();
      // The socket is stored before the flag is checked. A disconnect during the handshake found
      // no socket to abort, so this attempt aborts it itself.
      webSocket = ws;
      if (!connectRequested) {
        webSocket = null;
        ws.abort();
        return;
      }
      // org.json drops a key whose value is null, so a null name or product is simply left out of
      // the hello.
      JSONObject hello = new JSONObject().put("type", "hello").put("name", name).put("product", product).put("productVersion", productVersion);
      // The send is not awaited. CONNECTED only means the socket opened and the hello was queued.
      ws.sendText(hello.toString(), true);
      // start returns at once when the gateway already runs, so a reconnect keeps the same port.
      // An IOException here goes to failed like any connect error.
      httpGateway.start();
      listenerManager.notifyHttpProxyListeners(HttpProxyListener.EventType.STARTED, httpGateway);
      setStatus(ConnectionStatus.CONNECTED, null);
      consoleLogger.info("Connected to broker " + connectionConfig.getUrl());
    } catch (Exception e) {
      // join wraps failures in a CompletionException, so the cause is unwrapped to report the real
      // error.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      if (cause instanceof WebSocketHandshakeException) {
        // A rejected upgrade reports its status, for example "Broker answered HTTP 401".
        cause = new IllegalStateException("Broker answered HTTP " + ((WebSocketHandshakeException) cause).getResponse().statusCode(), cause);
      }
      failed(cause);
    }
  }

  /**
   * Reached from attempt on the executor and from the WebSocket callbacks on the client's threads.
   */
  private void failed(Throwable cause) {
    webSocket = null;
    registered = false;
    if (connectRequested && retry) {
      setStatus(ConnectionStatus.RECONNECTING, cause);
      consoleLogger.warn("Could not connect to broker " + connectionConfig.getUrl() + ": " + cause.getMessage() + "; retrying");
      // After close the executor would reject the schedule call.
      if (!executor.isShutdown()) {
        executor.schedule(() -> attempt(ConnectionStatus.RECONNECTING), RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
      }
    } else {
      // Clearing the flag makes a later retryConnect do nothing until connect is called again.
      connectRequested = false;
      setStatus(ConnectionStatus.DISCONNECTED, cause);
      consoleLogger.error("Could not connect to broker " + connectionConfig.getUrl(), cause);
    }
  }

  private void setStatus(ConnectionStatus newStatus, Throwable cause) {
    // The field is set before listeners run, so isConnected inside a callback already matches the
    // new status.
    status = newStatus;
    for (ConnectionStatusListener listener : connectionListeners) {
      listener.onStatusChange(newStatus, cause);
    }
  }

  /**
   * Runs on the WebSocket callback thread. Any JSON error thrown here is caught and logged in
   * Listener.onText, and the message is dropped.
   */
  private void onMessage(String text) {
    JSONObject message = new JSONObject(text);
    // A missing type gives "" and falls through to the unknown-message warning.
    switch (message.optString("type")) {
      case "brokerInfo":
        // An absent brokerId or licenseStatusMessage gives null, and an absent licensed gives
        // false.
        brokerInfo = new BrokerInfo(message.optString("brokerId", null), message.optBoolean("licensed"), message.optString("licenseStatusMessage", null));
        if (brokerInfoConsumer != null) {
          brokerInfoConsumer.accept(brokerInfo);
        }
        break;
      case "registered":
        registered = true;
        // The connected metrics event follows the broker's "registered" message, not the socket
        // opening.
        sendConnectedEvent();
        break;
      case "zones": {
        Map<String, List<JVM>> all = new LinkedHashMap<>();
        JSONObject z = message.optJSONObject("zones");
        if (z != null) {
          for (String zoneId : z.keySet()) {
            all.put(zoneId, parseJvms(z.getJSONArray(zoneId)));
          }
        }
        zones = Collections.unmodifiableMap(all);
        // A null zone id tells the listener that every zone was replaced.
        zoneUpdated(null);
        break;
      }
      case "zoneUpdated": {
        // A missing zoneId throws, so the message is dropped and zones stay unchanged.
        String zoneId = message.getString("zoneId");
        Map<String, List<JVM>> all = new LinkedHashMap<>(zones);
        JSONArray jvms = message.optJSONArray("jvms");
        // A missing or non-array "jvms" removes the zone.
        if (jvms == null) {
          all.remove(zoneId);
        } else {
          all.put(zoneId, parseJvms(jvms));
        }
        zones = Collections.unmodifiableMap(all);
        zoneUpdated(zoneId);
        break;
      }
      default:
        consoleLogger.warn("Unknown message from broker: " + message.optString("type"));
    }
  }

  private void zoneUpdated(String zoneId) {
    if (zoneUpdateListener != null) {
      zoneUpdateListener.accept(zoneId);
    }
  }

  /**
   * Every JVM needs a UUID "id", and every module needs "id" and "remoteId". One bad entry throws,
   * so the whole message is dropped.
   */
  private static List<JVM> parseJvms(JSONArray array) {
    List<JVM> jvms = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject j = array.getJSONObject(i);
      List<RemoteModule> modules = new ArrayList<>();
      JSONArray m = j.optJSONArray("modules");
      if (m != null) {
        for (int k = 0; k < m.length(); k++) {
          JSONObject mod = m.getJSONObject(k);
          modules.add(new RemoteModule(mod.getLong("id"), mod.getString("remoteId")));
        }
      }
      // An absent debuggerPort gives null, not 0.
      Integer debuggerPort = j.has("debuggerPort") ? j.getInt("debuggerPort") : null;
      jvms.add(new JVM(UUID.fromString(j.getString("id")), j.optString("name", null), j.optBoolean("remoting"), debuggerPort, modules));
    }
    return jvms;
  }

  private Map<String, Object> eventAttributes() {
    // A new map each time lets the disconnected event add its own keys. brokerId appears only
    // after a brokerInfo message.
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("name", name);
    attributes.put("product", product);
    attributes.put("productVersion", productVersion);
    if (brokerInfo != null) {
      attributes.put("brokerId", brokerInfo.getBrokerId());
    }
    return attributes;
  }

  private void sendConnectedEvent() {
    if (metricsSender != null) {
      metricsSender.sendIdeConnectedEvent(eventAttributes());
    }
  }

  private void sendDisconnectedEvent() {
    if (metricsSender != null) {
      Map<String, Object> attributes = eventAttributes();
      attributes.put("syncCount", ideMetrics.syncCount);
      attributes.put("debuggerUsed", ideMetrics.debuggerUsed);
      metricsSender.sendIdeDisconnectedEvent(attributes);
    }
  }

  /**
   * A new instance per attempt, so each socket has its own text buffer.
   */
  private class Listener implements WebSocket.Listener {
    private final StringBuilder text = new StringBuilder();

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // A text message can arrive in several parts, which are joined until the last one.
      text.append(data);
      if (last) {
        String message = text.toString();
        text.setLength(0);
        try {
          onMessage(message);
        } catch (RuntimeException e) {
          consoleLogger.error("Bad message from broker", e);
        }
      }
      // Asks for the next message; without it no more are delivered. The inherited onOpen requests
      // the first one.
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Callbacks from a socket that was replaced or dropped by disconnect are ignored.
      if (IdeAgent.this.webSocket == webSocket) {
        // Read before failed clears the flag.
        boolean wasRegistered = registered;
        failed(new IllegalStateException("Broker closed the connection: " + statusCode + " " + reason));
        if (wasRegistered) {
          sendDisconnectedEvent();
        }
      }
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      if (IdeAgent.this.webSocket == webSocket) {
        failed(error);
      }
    }
  }

  public static class Builder {
    private BrokerConnectionConfig connectionConfig;
    private Consumer<String> zoneUpdateListener;
    private ConsoleLogger consoleLogger;
    private IdeMetrics.Sender metricsSender;
    private String name;
    private String product;
    private String productVersion;
    private Consumer<BrokerInfo> brokerInfoConsumer;

    public Builder connectionConfig(BrokerConnectionConfig connectionConfig) {
      this.connectionConfig = connectionConfig;
      return this;
    }

    /** Hears zone changes: the zone id, or null when all zones were reported. */
    public Builder zoneUpdateListener(Consumer<String> zoneUpdateListener) {
      this.zoneUpdateListener = zoneUpdateListener;
      return this;
    }

    public Builder consoleLogger(ConsoleLogger consoleLogger) {
      this.consoleLogger = consoleLogger;
      return this;
    }

    public Builder metricsSender(IdeMetrics.Sender metricsSender) {
      this.metricsSender = metricsSender;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder product(String product) {
      this.product = product;
      return this;
    }

    public Builder productVersion(String productVersion) {
      this.productVersion = productVersion;
      return this;
    }

    public Builder brokerInfoConsumer(Consumer<BrokerInfo> brokerInfoConsumer) {
      this.brokerInfoConsumer = brokerInfoConsumer;
      return this;
    }

    /**
     * Only the connection config is required. A missing logger becomes one that discards every
     * message.
     */
    public IdeAgent build() {
      if (connectionConfig == null) {
        throw new IllegalStateException("No connection config");
      }
      if (consoleLogger == null) {
        consoleLogger = new ConsoleLogger() {
          @Override
          public void info(String msg) {
          }

          @Override
          public void warn(String msg) {
          }

          @Override
          public void error(String msg, Throwable t) {
          }
        };
      }
      return new IdeAgent(this);
    }
  }
}
