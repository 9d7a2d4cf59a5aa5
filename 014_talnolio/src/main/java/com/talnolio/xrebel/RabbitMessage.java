/*
 * Builds a readable description of one RabbitMQ message from its exchange, routing key, optional
 * listener class and queue, AMQP properties and raw body. The same object serves published
 * messages (the four-argument constructor) and consumed ones (the six-argument constructor).
 * toSourceInfo gathers everything into a RabbitMessageInfo by calling getBody, getPropertyPairs
 * and getHeaders. Each of those returns null rather than an empty value when its source data is
 * missing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrCorrelationId;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RabbitMessage {

  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  public final Class<?> messageClass;
  public final String queueName;

  public final String exchange;
  public final String routingKey;

  private final byte[] body;
  private final XrBasicProperties properties;

  /**
   * Consumer-side form, which also records the listener class and the queue the message came from.
   */
  public RabbitMessage(String exchange, String routingKey, Class<?> messageClass, String queueName, XrBasicProperties properties, byte[] body) {
    this.exchange = exchange;
    this.routingKey = routingKey;
    this.messageClass = messageClass;
    this.queueName = queueName;
    this.properties = properties;
    this.body = body;
  }

  /**
   * Publish-side form, where no listener class or queue exists; both stay null, and toSourceInfo
   * then passes null for the class name.
   */
  public RabbitMessage(String exchange, String routingKey, XrBasicProperties properties, byte[] body) {
    this.exchange = exchange;
    this.routingKey = routingKey;
    this.properties = properties;
    this.body = body;

    this.messageClass = null;
    this.queueName = null;
  }

  /**
   * Plain one-line label built from the exchange only, for example "publish: orders" for the
   * exchange "orders".
   */
  public String getSummary() {
    return "publish: " + this.exchange;
  }

  /**
   * Same label as getSummary, with the exchange wrapped in {mark} and {/mark} markers so a viewer
   * can highlight it.
   */
  public String getMarkedSummary() {
    return "publish: {mark}" + this.exchange + "{/mark}";
  }

  public String getSourceType() {
    return "rabbitmq";
  }

  public RabbitMessageInfo toSourceInfo() {
    return new RabbitMessageInfo(
      messageClass != null ? messageClass.getName() : null, // class
      exchange,
      routingKey,
      queueName,
      getBody(),
      getPropertyPairs(),
      getHeaders()
    );
  }

  /**
   * Returns null when no properties exist; otherwise returns only the properties whose value is
   * non-null, in the fixed order below, so an absent property produces no pair at all.
   */
  public List<Pair> getPropertyPairs() {
    if (properties == null) {
      return null;
    }
    List<Pair> result = new ArrayList<Pair>();
    addPair(result, "appId", properties.getAppId());
    addPair(result, "contentEncoding", properties.getContentEncoding());
    addPair(result, "contentType", properties.getContentType());
    // correlationId is read only when the properties object also implements XrCorrelationId;
    // otherwise it is silently left out.
    if (properties instanceof XrCorrelationId) {
      addPair(result, "correlationId", ((XrCorrelationId) properties).getCorrelationId());
    }
    addPair(result, "messageId", properties.getMessageId());
    addPair(result, "replyTo", properties.getReplyTo());
    addPair(result, "userId", properties.getUserId());
    // Numeric and date properties are turned into text first, and a null stays null so addPair
    // skips it.
    addPair(result, "deliveryMode", stringOf(properties.getDeliveryMode()));
    addPair(result, "priority", stringOf(properties.getPriority()));
    addPair(result, "timestamp", formatDate(properties.getTimestamp()));
    return result;
  }

  private void addPair(List<Pair> result, String k, String v) {
    if (v != null) {
      result.add(new Pair(k, v));
    }
  }

  private String formatDate(Date date) {
    if (date == null) {
      return null;
    }
    return DateUtils.format(date);
  }

  private String stringOf(Object o) {
    if (o == null) {
      return null;
    }
    return String.valueOf(o);
  }

  /**
   * Returns null when either the properties or their header map is missing; an empty map gives an
   * empty list.
   */
  public List<Pair> getHeaders() {
    if (properties == null || properties.getHeaders() == null) {
      return null;
    }
    Map<String, Object> h = properties.getHeaders();
    List<Pair> result = new ArrayList<Pair>();
    for (Map.Entry<String, Object> e : h.entrySet()) {
      // Unlike getPropertyPairs, a header whose value is null is still listed, paired with a null
      // value.
      result.add(new Pair(e.getKey(), stringOf(e.getValue())));
    }
    return result;
  }

  /**
   * A null or zero-length body yields null rather than an empty string.
   */
  public String getBody() {
    if (body == null || body.length <= 0) {
      return null;
    }
    // The body is decoded as text only when the content type counts as text; contentEncoding names
    // the charset, and when it is absent UTF-8 is used, so a text/plain body with no encoding
    // decodes as UTF-8.
    if (properties != null && ContentConverterUtils.isTextType(properties.getContentType())) {
      String charset = properties.getContentEncoding();
      if (charset == null) {
        charset = "UTF-8";
      }
      try {
        return new String(body, charset);
      } catch (UnsupportedEncodingException e) {
        log.error("Could not create body string: " + e);
        return null;
      }
    } else {
      // Non-text bodies are never decoded; only their byte length is passed on to be rendered.
      return ContentConverterUtils.binaryToString(body.length);
    }
  }

}
