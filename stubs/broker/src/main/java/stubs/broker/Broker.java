/*
 * Stand-in for the broker server that the IntelliJ plug-in's broker client (005 com.talnolio.broker.agent.ide.IdeAgent,
 * HttpProxy, TcpProxy) connects to; the server is not in the repository. Not the real broker: one port on 127.0.0.1,
 * written from what that client sends and expects.
 *   WebSocket /ide                                 the IDE's connection: its "hello" is answered with "brokerInfo",
 *                                                  "registered" and "zones"; a JVM added later is sent as "zoneUpdated"
 *   HTTP      /gateway/zone/<zone>/<jvm id>/sync/… forwarded to the JVM's sync URL + "/…" (method, headers, body)
 *   WebSocket /zone/<zone>/<jvm id>/debug          binary frames relayed to and from the JVM's debugger port
 * The JVMs have no agent of their own that connects here: they are given on the command line or by addJvm (zone, name,
 * sync URL, debugger port on this machine, module ids). With a token set, a request without "Authorization: Bearer
 * <token>" is refused. The stand-in holds no licence and says so in brokerInfo.
 */
package stubs.broker;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class Broker {

  static final int MAX_CONTENT = 64 * 1024 * 1024;

  /** A JVM behind the broker: where its sync requests go (null: none) and its debugger port here (0: none). */
  static final class Jvm {
    final UUID id = UUID.randomUUID();
    final String name;
    final URI syncUrl;
    final int debuggerPort;
    final Map<Long, String> modules = new LinkedHashMap<>();

    Jvm(String name, URI syncUrl, int debuggerPort) {
      this.name = name;
      this.syncUrl = syncUrl;
      this.debuggerPort = debuggerPort;
    }

    JSONObject toJson() {
      JSONArray mods = new JSONArray();
      modules.forEach((id, remoteId) -> mods.put(new JSONObject().put("id", id).put("remoteId", remoteId)));
      JSONObject json = new JSONObject().put("id", id.toString()).put("name", name).put("remoting", syncUrl != null).put("modules", mods);
      return debuggerPort > 0 ? json.put("debuggerPort", debuggerPort) : json;
    }
  }

  private final String token;
  private final String brokerId = UUID.randomUUID().toString();
  private final Map<String, List<Jvm>> zones = new LinkedHashMap<>();
  private final AtomicLong nextModuleId = new AtomicLong(1);
  private final ChannelGroup ides = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
  private final EventLoopGroup group = new NioEventLoopGroup(2);
  private Channel server;

  private Broker(String token) {
    this.token = token;
  }

  /** Listens on 127.0.0.1 (port 0: a free one); token null: no authorization asked. */
  public static Broker start(int port, String token) {
    Broker broker = new Broker(token);
    broker.server = new ServerBootstrap().group(broker.group).channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT), new HttpRoutes(broker),
                new WebSocketServerProtocolHandler("/", null, true, MAX_CONTENT, false, true),
                new WebSocketFrameAggregator(MAX_CONTENT), new Sockets(broker));
          }
        })
        .bind(new InetSocketAddress("127.0.0.1", port)).syncUninterruptibly().channel();
    return broker;
  }

  public int getPort() {
    return ((InetSocketAddress) server.localAddress()).getPort();
  }

  public void stop() {
    server.close().syncUninterruptibly();
    ides.close();
    group.shutdownGracefully();
  }

  /** Adds a JVM to a zone (module ids are numbered here) and tells the connected IDEs; returns the JVM's id. */
  public synchronized UUID addJvm(String zone, String name, URI syncUrl, int debuggerPort, String... remoteIds) {
    Jvm jvm = new Jvm(name, syncUrl, debuggerPort);
    for (String remoteId : remoteIds) {
      jvm.modules.put(nextModuleId.getAndIncrement(), remoteId);
    }
    zones.computeIfAbsent(zone, z -> new ArrayList<>()).add(jvm);
    ides.writeAndFlush(new TextWebSocketFrame(new JSONObject().put("type", "zoneUpdated").put("zoneId", zone)
        .put("jvms", jvmsJson(zones.get(zone))).toString()));
    System.out.println("JVM " + jvm.id + " (" + name + ") in zone " + zone + ": sync " + syncUrl + ", debugger port "
        + debuggerPort + ", modules " + jvm.modules);
    return jvm.id;
  }

  synchronized Jvm findJvm(String zone, String jvmId) {
    for (Jvm jvm : zones.getOrDefault(zone, List.of())) {
      if (jvm.id.toString().equals(jvmId)) {
        return jvm;
      }
    }
    return null;
  }

  boolean authorized(HttpHeaders headers) {
    return token == null || ("Bearer " + token).equals(headers.get(HttpHeaderNames.AUTHORIZATION));
  }

  /** The IDE introduced itself: it is told who the broker is, that it is registered, and all zones. */
  synchronized void hello(Channel ide, JSONObject hello) {
    System.out.println("IDE connected: " + hello.optString("name") + " (" + hello.optString("product") + " "
        + hello.optString("productVersion") + ")");
    ide.write(new TextWebSocketFrame(new JSONObject().put("type", "brokerInfo").put("brokerId", brokerId)
        .put("licensed", false).put("licenseStatusMessage", "the broker stand-in holds no licence").toString()));
    ide.write(new TextWebSocketFrame(new JSONObject().put("type", "registered").toString()));
    JSONObject all = new JSONObject();
    zones.forEach((zone, jvms) -> all.put(zone, jvmsJson(jvms)));
    ide.writeAndFlush(new TextWebSocketFrame(new JSONObject().put("type", "zones").put("zones", all).toString()));
    ides.add(ide);
  }

  private static JSONArray jvmsJson(List<Jvm> jvms) {
    JSONArray array = new JSONArray();
    jvms.forEach(jvm -> array.put(jvm.toJson()));
    return array;
  }

  public static void main(String[] args) {
    int port = 0;
    String token = null;
    List<String[]> jvms = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--token") && i + 1 < args.length) {
        token = args[++i];
      } else if (args[i].equals("--jvm") && i + 1 < args.length) {
        jvms.add(args[++i].split(","));
      } else if (args[i].matches("\\d+")) {
        port = Integer.parseInt(args[i]);
      } else {
        System.err.println("usage: [port] [--token <token>] [--jvm <zone>,<name>,<sync url or ->,<debugger port>[,<module id>…]]…");
        System.exit(2);
      }
    }
    Broker broker = start(port, token);
    for (String[] jvm : jvms) {
      String[] remoteIds = Arrays.copyOfRange(jvm, Math.min(4, jvm.length), jvm.length);
      broker.addJvm(jvm[0], jvm[1], jvm[2].equals("-") ? null : URI.create(jvm[2]), Integer.parseInt(jvm[3]), remoteIds);
    }
    System.out.println("broker stand-in listening on http://127.0.0.1:" + broker.getPort());
  }
}
