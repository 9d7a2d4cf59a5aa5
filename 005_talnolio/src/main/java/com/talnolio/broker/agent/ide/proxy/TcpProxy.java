package com.talnolio.broker.agent.ide.proxy;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A debugger proxy for one JVM behind the broker: a TCP server on the loopback address; each
 * connection (the IDE's debugger) is relayed as binary WebSocket frames to &lt;broker&gt;&lt;path&gt;.
 */
public class TcpProxy {

  private final UUID jvmId;
  private final URI target;
  private final String token;
  private final HttpClient client;
  /**
   * Both fields are guarded by this object's lock. Each start creates a new group.
   */
  private EventLoopGroup group;
  private Channel serverChannel;

  public TcpProxy(UUID jvmId, URI target, String token, HttpClient client) {
    this.jvmId = jvmId;
    this.target = target;
    this.token = token;
    this.client = client;
  }

  public UUID getJvmId() {
    return jvmId;
  }

  /** Starts listening; the returned channel closes when the proxy stops. */
  public synchronized Channel start() {
    if (serverChannel != null) {
      return serverChannel;
    }
    // Uses one event loop thread for the server and all its relayed connections.
    group = new NioEventLoopGroup(1);
    ServerBootstrap bootstrap = new ServerBootstrap()
        .group(group)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ch.pipeline().addLast(new Relay());
          }
        });
    // Loopback only, on a free port. syncUninterruptibly throws if the bind fails.
    serverChannel = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).syncUninterruptibly().channel();
    // The group is shut down whenever the server channel closes, whether through stop or
    // otherwise.
    serverChannel.closeFuture().addListener(f -> group.shutdownGracefully());
    return serverChannel;
  }

  public synchronized void stop() {
    if (serverChannel != null) {
      serverChannel.close();
      serverChannel = null;
    }
  }

  public synchronized int getPort() {
    return serverChannel == null ? -1 : ((InetSocketAddress) serverChannel.localAddress()).getPort();
  }

  /**
   * One per accepted connection, and each opens its own WebSocket to the target.
   */
  private class Relay extends ChannelInboundHandlerAdapter {
    private CompletableFuture<WebSocket> socket;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
      WebSocket.Builder builder = client.newWebSocketBuilder();
      if (token != null) {
        builder.header("Authorization", "Bearer " + token);
      }
      socket = builder.buildAsync(target, new WebSocket.Listener() {
        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
          // The data is copied because the ByteBuffer must not be used after this method returns.
          // Partial messages are forwarded as they arrive, since the stream is plain bytes.
          ctx.writeAndFlush(Unpooled.copiedBuffer(data));
          // The inherited onOpen requests the first message, and each later one is requested here.
          webSocket.request(1);
          return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
          ctx.close();
          return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
          ctx.close();
        }
      });
      // A failed handshake closes the debugger's connection.
      socket.whenComplete((ws, error) -> {
        if (error != null) {
          ctx.close();
        }
      });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      ByteBuf buf = (ByteBuf) msg;
      try {
        // The bytes are copied out so the pooled buffer can be released at once. The finally block
        // releases it even if copying throws.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // Chaining orders the sends: each starts only after the handshake and the previous send
        // finish, because java.net.http WebSocket refuses a second send while one is pending.
        socket = socket.thenCompose(ws -> ws.sendBinary(ByteBuffer.wrap(bytes), true).thenApply(sent -> ws));
        // After a failed send or handshake, every later chained send fails too, so the connection
        // is closed.
        socket.whenComplete((ws, error) -> {
          if (error != null) {
            ctx.close();
          }
        });
      } finally {
        buf.release();
      }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      // socket is null if channelActive never ran. The close frame follows any sends still
      // pending.
      if (socket != null) {
        socket.thenAccept(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, ""));
      }
    }
  }
}
