package org.zeroturnaround.jrebel.ide.common.notifications;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

/**
 * POST /notification with form parameters (application/x-www-form-urlencoded; the query string is
 * read too): shows the notification the protocol makes of them. 400 when it has no message.
 */
public class NotificationRequestHandler implements RequestHandler {

  static final String PATH = "/notification";

  private final NotificationProtocol protocol;

  public NotificationRequestHandler(NotificationProtocol protocol) {
    this.protocol = protocol;
  }

  @Override
  public boolean handle(HttpExchange exchange) throws IOException {
    // Prefix match, so /notification/anything is handled here too.
    if (!exchange.getRequestURI().getPath().startsWith(PATH)) {
      return false;
    }
    // Checked before any parameter is read, so other methods get 405 with the body unread.
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
      RequestDelegator.respond(exchange, 405, "POST only");
      return true;
    }
    Map<String, String> params = new LinkedHashMap<>();
    // Query first, body second, so a body parameter replaces a query parameter of the same name.
    parse(exchange.getRequestURI().getRawQuery(), params);
    parse(readBody(exchange.getRequestBody()), params);
    try {
      protocol.notify(params);
      RequestDelegator.respond(exchange, 200, "OK");
    } catch (IllegalArgumentException e) {
      RequestDelegator.respond(exchange, 400, e.getMessage());
    }
    return true;
  }

  private static String readBody(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    // Reads to end of stream; the whole body is then decoded as UTF-8 before form decoding.
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void parse(String encoded, Map<String, String> params) throws IOException {
    if (encoded == null || encoded.isEmpty()) {
      return;
    }
    for (String pair : encoded.split("&")) {
      int eq = pair.indexOf('=');
      // '+' decodes to a space: "title=Build+done&message=a%26b" gives title "Build done", message
      // "a&b". A pair without '=' is a key with value "", and the last duplicate wins.
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      // Splits at the first '=', so "a=b=c" gives a = "b=c".
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      params.put(key, value);
    }
  }
}
