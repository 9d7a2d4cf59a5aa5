/*
 * Adapts a Commons HttpClient 3.x HttpMethod and its HttpConnection to the collector's HTTP
 * request type. The constructor resolves a full URL, building it from the connection's scheme and
 * host when the method holds only a path. Headers and content types are read from the method on
 * each call, while the header setters do nothing. __xr__done finishes the request in HttpCollector
 * and then tells the plugin to drop its map entry.
 */
package com.talnolio.xrebel.io.httpclient3;

import com.talnolio.xrebel.sdk.io.http.AbstractIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3Connection;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Represents Commons HttpClient 3.x request
 */
public class HttpClient3Request extends AbstractIoHttpRequest implements XrHttpRequest {
  private final UUID uuid;
  private final HttpConnection connection;
  private final HttpMethod method;
  private final HttpClient3Plugin plugin;

  private static URL getURL(HttpMethod method, HttpConnection connection) throws IOException {
    String s = method.getURI().getEscapedURI();
    try {
      return new URL(s);
    } catch (MalformedURLException e) {
      // eh.. probably because it's just the path. so -- add the missing parts.
      s = connection.getProtocol().getScheme() + "://" + connection.getHost() + ensurePrefix(s, "/");
      // If this second attempt also fails, the MalformedURLException, an IOException, leaves the
      // constructor.
      return new URL(s);
    }
  }

  /**
   * Example: "api/x" with prefix "/" gives "/api/x", while "/api/x" is returned unchanged.
   */
  private static String ensurePrefix(String s, String prefix) {
    if (s.startsWith(prefix)) {
      return s;
    }
    return prefix + s;
  }

  public HttpClient3Request(HttpClient3Plugin plugin, HttpMethod method, HttpConnection connection, UUID uuid) throws IOException {
    super(method.getName(), getURL(method, connection));
    this.method = method;
    this.plugin = plugin;
    this.uuid = uuid;
    this.connection = connection;
  }

  public String __xr__driverName() {
    return "commons-httpclient 3.x";
  }

  public void __xr__done() {
    // Finishes the collector entry first, then removes this method from the plugin's map.
    HttpCollector.getInstance().finishRequest(this.__xr__getIoQuery(), this);
    plugin.requestDone(method);
  }

  public void __xr__setRequestHeaders(Pair[] pairs) {
    // not used here
  }

  public void __xr__setResponseHeaders(Pair[] pairs) {
    // not used here
  }

  public Pair[] __xr__requestHeaders() {
    return convertHeaders(method.getRequestHeaders());
  }

  public Pair[] __xr__responseHeaders() {
    return convertHeaders(method.getResponseHeaders());
  }

  private static Pair[] convertHeaders(Header[] methodRequestHeaders) {
    // The array has one pair per header in the same order, and is empty when there are none.
    Pair[] answer = new Pair[methodRequestHeaders.length];
    int i = 0;
    for (Header h : methodRequestHeaders) {
      answer[i++] = new Pair(h.getName(), h.getValue());
    }
    return answer;
  }

  public String __xr__requestContentType() {
    return headerValue(method.getRequestHeader("Content-Type"));
  }

  public String __xr__responseContentType() {
    return headerValue(method.getResponseHeader("Content-Type"));
  }

  public UUID __xr__uuid() {
    return uuid;
  }

  /**
   * A missing header yields a null content type.
   */
  private static String headerValue(Header header) {
    return header != null ? header.getValue() : null;
  }

  @Override
  public void setHeader(String name, String value) {
    method.setRequestHeader(name, value);
  }

  @Override
  public int __xr__getDefaultPort() {
    // Uses the port reported by a connection that implements HttpClient3Connection, otherwise the
    // protocol's default port.
    if (connection instanceof HttpClient3Connection) {
      return ((HttpClient3Connection) connection).__xr__getPort();
    } else {
      return connection.getProtocol().getDefaultPort();
    }
  }
}
