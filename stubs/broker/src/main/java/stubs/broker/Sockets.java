/*
 * Part of the broker stand-in (see Broker): one WebSocket after its handshake. On /ide it reads the IDE's JSON messages;
 * on /zone/<zone>/<jvm id>/debug it opens a TCP connection to the JVM's debugger port on 127.0.0.1 and relays bytes
 * both ways (binary frames on the WebSocket side), buffering what the debugger sends until that connection is up.
 */
package stubs.broker;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONObject;

class Sockets extends ChannelInboundHandlerAdapter {

  private final Broker broker;
  /** The connection to the JVM's debugger port, when this socket is a debugger relay. */
  private ChannelFuture jvmSide;
  private final List<ByteBuf> pending = new ArrayList<>();

  Sockets(Broker broker) {
    this.broker = broker;
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
    if (!(event instanceof WebSocketServerProtocolHandler.HandshakeComplete)) {
      ctx.fireUserEventTriggered(event);
      return;
    }
    Matcher debug = HttpRoutes.DEBUG.matcher(((WebSocketServerProtocolHandler.HandshakeComplete) event).requestUri());
    if (debug.matches()) {
      Broker.Jvm jvm = broker.findJvm(debug.group(1), debug.group(2));
      Channel socket = ctx.channel();
      jvmSide = new Bootstrap().group(socket.eventLoop()).channel(NioSocketChannel.class)
          .handler(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext jvmCtx, Object bytes) {
              socket.writeAndFlush(new BinaryWebSocketFrame((ByteBuf) bytes));
            }

            @Override
            public void channelInactive(ChannelHandlerContext jvmCtx) {
              socket.writeAndFlush(new CloseWebSocketFrame()).addListener(f -> socket.close());
            }
          })
          .connect("127.0.0.1", jvm.debuggerPort);
      jvmSide.addListener(f -> {
        if (f.isSuccess()) {
          System.out.println("debugger relay to JVM " + jvm.id + " on port " + jvm.debuggerPort);
          pending.forEach(jvmSide.channel()::write);
          pending.clear();
          jvmSide.channel().flush();
        } else {
          System.out.println("debugger port " + jvm.debuggerPort + " of JVM " + jvm.id + " not reachable: " + f.cause());
          socket.writeAndFlush(new CloseWebSocketFrame(1011, "JVM debugger not reachable")).addListener(c -> socket.close());
        }
      });
    }
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (msg instanceof BinaryWebSocketFrame && jvmSide != null) {
      ByteBuf bytes = ((BinaryWebSocketFrame) msg).content();
      if (jvmSide.isSuccess()) {
        jvmSide.channel().writeAndFlush(bytes);
      } else {
        pending.add(bytes);
      }
    } else if (msg instanceof TextWebSocketFrame && jvmSide == null) {
      try {
        JSONObject message = new JSONObject(((TextWebSocketFrame) msg).text());
        if ("hello".equals(message.optString("type"))) {
          broker.hello(ctx.channel(), message);
        } else {
          System.out.println("IDE message not understood: " + message);
        }
      } finally {
        ReferenceCountUtil.release(msg);
      }
    } else {
      ReferenceCountUtil.release(msg);
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) {
    pending.forEach(ReferenceCountUtil::release);
    pending.clear();
    if (jvmSide != null) {
      jvmSide.channel().close();
    }
  }
}
