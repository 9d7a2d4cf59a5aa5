package com.talnolio.broker.agent.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.broker.agent.BrokerConnectionConfig;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ssl.BrokerSessionX509TrustManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.broker.Broker;

/**
 * A connection attempt to a local endpoint where no broker listens ends DISCONNECTED with the
 * failure as cause when no retry was asked for, and goes RECONNECTING when it was; a broker that refuses the token
 * gives a failure that names its answer. A request through the connected IDE's HTTP gateway gets the JVM's answer with
 * its content type.
 */
public class IdeAgentTest {

  private static IdeAgent agentFor(int port, BlockingQueue<Object[]> events) {
    BrokerConnectionConfig config = BrokerConnectionConfig.builder()
        .url(URI.create("http://127.0.0.1:" + port + "/"))
        .token("token")
        .trustManager(new BrokerSessionX509TrustManager(new ArrayList<>()))
        .build();
    IdeAgent agent = IdeAgent.builder().connectionConfig(config).name("test IDE").product("agent").productVersion("1").build();
    agent.registerBrokerConnectionListener((status, cause) -> events.add(new Object[]{status, cause}));
    return agent;
  }

  /**
   * Binds an ephemeral loopback port and closes it, leaving a port where nothing listens.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @Test
  public void failedConnectWithoutRetryEndsDisconnected() throws Exception {
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    IdeAgent agent = agentFor(freePort(), events);
    agent.connect(false);

    // poll returns null on timeout, so a missing event fails at [0] instead of hanging.
    assertEquals(ConnectionStatus.CONNECTING, events.poll(10, TimeUnit.SECONDS)[0]);
    // The longer wait covers the failed connect attempt.
    Object[] end = events.poll(20, TimeUnit.SECONDS);
    assertEquals(ConnectionStatus.DISCONNECTED, end[0]);
    assertNotNull(end[1]);
    // Without retry, the failure also drops the connect request.
    assertFalse(agent.isConnectRequested());
    assertFalse(agent.isConnected());
    agent.close();
  }

  @Test
  public void failedConnectWithRetryKeepsReconnecting() throws Exception {
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    IdeAgent agent = agentFor(freePort(), events);
    agent.connect(true);

    assertEquals(ConnectionStatus.CONNECTING, events.poll(10, TimeUnit.SECONDS)[0]);
    Object[] next = events.poll(20, TimeUnit.SECONDS);
    assertEquals(ConnectionStatus.RECONNECTING, next[0]);
    assertNotNull(next[1]);
    // With retry, the request stays pending until close clears it.
    assertEquals(true, agent.isConnectRequested());
    agent.close();
    assertFalse(agent.isConnectRequested());
  }

  @Test
  public void wrongTokenFailureNamesTheBrokersAnswer() throws Exception {
    // Port 0 picks a free port; the broker expects "right", but the agent sends "token", so it is
    // refused.
    Broker broker = Broker.start(0, "right");
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    IdeAgent agent = agentFor(broker.getPort(), events);
    agent.connect(true);

    assertEquals(ConnectionStatus.CONNECTING, events.poll(10, TimeUnit.SECONDS)[0]);
    Object[] next = events.poll(20, TimeUnit.SECONDS);
    assertEquals(ConnectionStatus.RECONNECTING, next[0]);
    String message = ((Throwable) next[1]).getMessage();
    // The message is also the assertion's text, so a failure shows what the broker answered.
    assertTrue(message, message != null && message.contains("401"));
    agent.close();
    broker.stop();
  }

  @Test
  public void gatewayAnswerKeepsTheContentType() throws Exception {
    // An endpoint answering every path with "{}" as JSON; backlog 0 means the system default.
    HttpServer jvm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    jvm.createContext("/", exchange -> {
      byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    jvm.start();
    Broker broker = Broker.start(0, "token");
    // The JVM id becomes part of the gateway path below.
    UUID jvmId = broker.addJvm("dev", "app", URI.create("http://127.0.0.1:" + jvm.getAddress().getPort() + "/"), 0);
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    IdeAgent agent = agentFor(broker.getPort(), events);
    agent.connect(false);
    try {
      assertEquals(ConnectionStatus.CONNECTING, events.poll(10, TimeUnit.SECONDS)[0]);
      assertEquals(ConnectionStatus.CONNECTED, events.poll(20, TimeUnit.SECONDS)[0]);
      // Zone and JVM id select the target; the endpoint answers any path, so only status, body and
      // content type are checked.
      URI url = URI.create("http://127.0.0.1:" + agent.getHttpGateway().getPort() + "/zone/dev/" + jvmId + "/sync/status");
      HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(200, answer.statusCode());
      assertEquals("{}", answer.body());
      assertEquals("application/json", answer.headers().firstValue("Content-Type").orElse(null));
    } finally {
      agent.close();
      broker.stop();
      jvm.stop(0);
    }
  }
}
