/*
 * Holds one RabbitMQ message and turns it into the protocol's RabbitMessageInfo. getMessageInfo
 * gathers the consumer class name, the routing data, a printable body, the non-null properties and
 * the headers as string pairs. The shorter constructor leaves the consumer class and queue null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.DateUtils;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.RabbitMessageInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrCorrelationId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RabbitMQPublishInfo {
  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  public final String routingKey;
  public final String exchange;
  public final Class<?> consumerClass;
  public final String queue;
  private final XrBasicProperties properties;
  private final byte[] body;

  public RabbitMQPublishInfo(String routingKey, String exchange, Class<?> consumerClass, String queue, XrBasicProperties properties, byte[] body) {
    this.routingKey = routingKey;
    this.exchange = exchange;
    this.consumerClass = consumerClass;
    this.queue = queue;
    this.properties = properties;
    this.body = body;
  }

  /**
   * For messages with no consumer or queue. getMessageInfo then reports a null consumer class name
   * and a null queue.
   */
  public RabbitMQPublishInfo(String routingKey, String exchange, XrBasicProperties props, byte[] body) {
    this.routingKey = routingKey;
    this.exchange = exchange;
    this.properties = props;
    this.body = body;
    this.consumerClass = null;
    this.queue = null;
  }

  public String describe() {
    return "publish: " + routingKey;
  }

  /**
   * For example, routing key "orders" gives "publish: {mark}orders{/mark}".
   */
  public String describeMarked() {
    return "publish: {mark}" + routingKey + "{/mark}";
  }

  public String getDriverName() {
    return "rabbitmq";
  }

  public RabbitMessageInfo getMessageInfo() {
    return new RabbitMessageInfo(consumerClass != null ? consumerClass.getName() : null, routingKey, exchange, queue, getBodyString(), getProperties(), getHeaders());
  }

  /**
   * Null when there are no properties. Otherwise the result holds only the non-null fields, in
   * this fixed order, so it can be empty.
   */
  public List<Pair> getProperties() {
    if (properties == null) {
      return null;
    }

    List<Pair> result = new ArrayList<Pair>();
    addPair(result, "appId", properties.getAppId());
    addPair(result, "contentEncoding", properties.getContentEncoding());
    addPair(result, "contentType", properties.getContentType());
    // The correlation id is read only when the properties object also carries XrCorrelationId.
    if (properties instanceof XrCorrelationId) {
      addPair(result, "correlationId", ((XrCorrelationId) properties).getCorrelationId());
    }
    addPair(result, "messageId", properties.getMessageId());
    addPair(result, "replyTo", properties.getReplyTo());
    addPair(result, "userId", properties.getUserId());

    // deliveryMode and priority become decimal strings, so 2 gives "2". The timestamp is formatted
    // by DateUtils.
    addPair(result, "deliveryMode", stringify(properties.getDeliveryMode()));
    addPair(result, "priority", stringify(properties.getPriority()));
    addPair(result, "timestamp", formatDate(properties.getTimestamp()));
    return result;
  }

  /**
   * Drops null values, so absent properties add no pair.
   */
  private void addPair(List<Pair> result, String key, String value) {
    if (value != null) {
      result.add(new Pair(key, value));
    }
  }

  private String formatDate(Date date) {
    if (date == null) {
      return null;
    }
    return DateUtils.format(date);
  }

  private String stringify(Object value) {
    if (value == null) {
      return null;
    }
    return String.valueOf(value);
  }

  /**
   * Null when either the properties or their header map is null. Unlike addPair, a header whose
   * value is null keeps its key with a null value.
   */
  public List<Pair> getHeaders() {
    if (properties == null || properties.getHeaders() == null) {
      return null;
    }

    Map<String, Object> headers = properties.getHeaders();
    List<Pair> result = new ArrayList<Pair>();
    for (Map.Entry<String, Object> entry : headers.entrySet()) {
      result.add(new Pair(entry.getKey(), stringify(entry.getValue())));
    }

    return result;
  }

  /**
   * A missing or zero-length body gives null.
   */
  public String getBodyString() {
    if (body == null || body.length <= 0) {
      return null;
    }

    // Without properties, or with a content type that ContentConverterUtils does not treat as
    // text, only the byte count reaches binaryToString and the bytes are not decoded.
    if (properties == null || !ContentConverterUtils.isTextType(properties.getContentType())) {
      return ContentConverterUtils.binaryToString(body.length);
    }

    // The contentEncoding property names the charset, with UTF-8 used when it is absent.
    String charset = properties.getContentEncoding();
    if (charset == null) {
      charset = "UTF-8";
    }
    try {
      return new String(body, charset);
    }
    catch (UnsupportedEncodingException e) {
      log.error("Could not create body string: " + e);
      return null;
    }
  }
}
