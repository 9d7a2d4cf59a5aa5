/*
 * Part of the broker stand-in (see Broker): the plain HTTP side. Checks the token, forwards the IDE's gateway requests
 * (/gateway/zone/<zone>/<jvm id>/sync/…) to the JVM's sync URL, and lets WebSocket upgrades to /ide and to a known
 * JVM's /zone/<zone>/<jvm id>/debug through to the WebSocket handshake. Anything else is 404.
 */
package stubs.broker;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpRoutes extends SimpleChannelInboundHandler<FullHttpRequest> {

  static final Pattern DEBUG = Pattern.compile("/zone/([^/]+)/([^/]+)/debug");
  private static final Pattern GATEWAY = Pattern.compile("/gateway/zone/([^/]+)/([^/]+)/sync(/.*)?");
  /** Headers of the hop to the broker, and the broker's own token: not passed on to the JVM. */
  private static final Set<String> NOT_FORWARDED = Set.of("authorization", "connection", "content-length", "expect", "host",
      "upgrade", "http2-settings", "keep-alive", "transfer-encoding");
  private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  private final Broker broker;

  HttpRoutes(Broker broker) {
    this.broker = broker;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
    URI uri = URI.create(request.uri());
    String path = uri.getRawPath();
    if (!broker.authorized(request.headers())) {
      send(ctx, request, text(HttpResponseStatus.UNAUTHORIZED, "bad or missing token"));
      return;
    }
    if (HttpHeaderValues.WEBSOCKET.contentEqualsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
      Matcher debug = DEBUG.matcher(path);
      boolean known = path.equals("/ide") || path.startsWith("/ide/")
          || debug.matches() && broker.findJvm(debug.group(1), debug.group(2)) != null;
      if (known) {
        ctx.fireChannelRead(request.retain());
      } else {
        send(ctx, request, text(HttpResponseStatus.NOT_FOUND, "no such endpoint " + path));
      }
      return;
    }
    Matcher gateway = GATEWAY.matcher(path);
    Broker.Jvm jvm = gateway.matches() ? broker.findJvm(gateway.group(1), gateway.group(2)) : null;
    if (jvm == null || jvm.syncUrl == null) {
      send(ctx, request, text(HttpResponseStatus.NOT_FOUND, "no JVM that takes a sync at " + path));
      return;
    }
    String base = jvm.syncUrl.toString().replaceAll("/+$", "");
    String rest = gateway.group(3) == null ? "" : gateway.group(3);
    URI target = URI.create(base + rest + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    byte[] body = ByteBufUtil.getBytes(request.content());
    HttpRequest.Builder forward = HttpRequest.newBuilder(target).method(request.method().name(),
        body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
    for (Map.Entry<String, String> header : request.headers()) {
      if (!NOT_FORWARDED.contains(header.getKey().toLowerCase(Locale.ROOT))) {
        forward.header(header.getKey(), header.getValue());
      }
    }
    request.retain();
    CLIENT.sendAsync(forward.build(), HttpResponse.BodyHandlers.ofByteArray()).whenComplete((answer, error) -> {
      FullHttpResponse response;
      if (error != null) {
        response = text(HttpResponseStatus.BAD_GATEWAY, "JVM not reachable: " + error);
      } else {
        response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(answer.statusCode()),
            Unpooled.wrappedBuffer(answer.body()));
        answer.headers().firstValue("Content-Type").ifPresent(type -> response.headers().set(HttpHeaderNames.CONTENT_TYPE, type));
      }
      System.out.println(request.method() + " " + path + " -> " + target + ": " + response.status().code());
      send(ctx, request, response);
      request.release();
    });
  }

  private static FullHttpResponse text(HttpResponseStatus status, String text) {
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
        Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
    return response;
  }

  private static void send(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse response) {
    HttpUtil.setContentLength(response, response.content().readableBytes());
    boolean keepAlive = HttpUtil.isKeepAlive(request);
    HttpUtil.setKeepAlive(response, keepAlive);
    if (keepAlive) {
      ctx.writeAndFlush(response);
    } else {
      ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
  }
}
