/*
 * Reads JMS messages through the Xr interfaces and turns them into data objects: a JmsQuery for a
 * message that was sent and timed, a JmsRequest for one delivered to a listener. Both builders
 * share the same private readers for class name, message type, destination, headers, properties,
 * text body and map entries. Header and property reading catch failures, log them and return an
 * empty list, while map reading lets exceptions through. Text bodies are cut to the configured
 * maximum length.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.ArrayListFactory;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.ContentTypes;
import com.talnolio.xrebel.DateFormatter2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This class is responsible for parsing JMS data to meaningful DTO classes.
 */
@Singleton
public class JmsDataBuilder {
  private static final Logger LOG = LoggerFactory.getLogger("JMS");
  private IOManager ioManager;
  /**
   * Copied once from the configuration in the constructor.
   */
  private int maxTextLength;


  @Inject
  public JmsDataBuilder(IOManager ioManager, RebelConfiguration configuration) {
    this.ioManager = ioManager;
    this.maxTextLength = configuration.maxJmsTextLength;
  }

  /**
   * Reads JMS data from the XrJmsMessage instance and returns IOQuery subclass.
   */
  public JmsQuery buildQuery(long startTimeMs, long duration, XrJmsMessage message, Exception exception) {
    // The stack trace comes from the IO manager's stack provider at the moment of this call.
    return new JmsQuery(startTimeMs, duration, getMessageClassName(message), getMessageType(message), getDestination(message, "getJMSDestination"), getHeaders(message), getProperties(message), ioManager.stackProvider().getStackTrace(), getTextBody(message), getMapEntries(message), exception);
  }

  /**
   * Reads the message received by the given listener class and returns JmsRequest
   */
  public JmsRequest buildRequest(Class<?> listenerClass, XrJmsMessage message) {
    // No timing, stack trace or exception here; the listener's class name is recorded instead.
    return new JmsRequest(
      listenerClass.getName(),
      getMessageClassName(message),
      getMessageType(message),
      getDestination(message, "getJMSDestination"),
      getHeaders(message),
      getProperties(message),
      getTextBody(message),
      getMapEntries(message)
    );
  }

  private String getMessageClassName(XrJmsMessage message) {
    return message.getClass().getName();
  }

  private List<Pair> getHeaders(XrJmsMessage message) {
    try {
      // A throw from any header getter drops all ten headers and yields an empty list, while the
      // two destination lookups catch their own failures.
      return ArrayListFactory.newArrayList(
        new Pair("JMSDestination", this.getDestination(message, "getJMSDestination")),
        new Pair("JMSDeliveryMode", this.deliveryModeName(message.getJMSDeliveryMode())),
        new Pair("JMSExpiration", DateFormatter2.format(message.getJMSExpiration())),
        new Pair("JMSPriority", String.valueOf(message.getJMSPriority())),
        new Pair("JMSMessageID", message.getJMSMessageID()),
        new Pair("JMSTimestamp", DateFormatter2.format(message.getJMSTimestamp())),
        new Pair("JMSCorrelationID", message.getJMSCorrelationID()),
        new Pair("JMSReplyTo", this.getDestination(message, "getJMSReplyTo")),
        new Pair("JMSType", message.getJMSType()),
        new Pair("JMSRedelivered", String.valueOf(message.getJMSRedelivered()))
      );
    } catch (Exception e) {
      LOG.error("Failed to get JMS message headers.", e);
      return ArrayListFactory.newArrayList();
    }
  }

  /**
   * Maps delivery mode 1 to NON_PERSISTENT and 2 to PERSISTENT; any other value is shown as its
   * number, so 5 becomes "5".
   */
  private String deliveryModeName(int deliveryMode) {
    switch (deliveryMode) {
      case 1:
        return "NON_PERSISTENT";
      case 2:
        return "PERSISTENT";
      default:
        return String.valueOf(deliveryMode);
    }
  }

  private String getDestination(Object obj, String methodName) {
    try {
      // The destination is fetched by reflection from the named public no-argument method, so the
      // same code serves JMSDestination and JMSReplyTo.
      Method getDest = obj.getClass().getMethod(methodName);
      Object xrDest = getDest.invoke(obj);
      if (xrDest instanceof XrQueue) {
        return withPrefix("queue/", ((XrQueue) xrDest).getQueueName());
      } else if (xrDest instanceof XrTopic) {
        return withPrefix("topic/", ((XrTopic) xrDest).getTopicName());
      } else {
        // Reached for a null value and for any object implementing neither XrQueue nor XrTopic.
        return "Unknown destination";
      }
    } catch (Exception e) {
      LOG.error("Failed to get JMS message destination.", e);
      return "Unknown destination";
    }
  }

  /**
   * Adds the prefix unless the name already has it: "orders" becomes "queue/orders",
   * "queue/orders" stays as is, and a null name gives "queue/null".
   */
  private String withPrefix(String prefix, String val) {
    if (val != null && val.startsWith(prefix)) {
      return val;
    } else {
      return prefix + val;
    }
  }

  private List<Pair> getProperties(XrJmsMessage message) {
    try {
      Enumeration<String> propertyNames = message.getPropertyNames();
      List<Pair> properties = new ArrayList<Pair>();
      while (propertyNames.hasMoreElements()) {
        String name = propertyNames.nextElement();
        try {
          // Each property is read as a string; null or empty values are left out, and a property
          // that cannot be read is logged and skipped without losing the rest.
          String value = message.getStringProperty(name);
          if (!Strings.isNullOrEmpty(value)) {
            properties.add(new Pair(name, value));
          }
        } catch (Exception e) {
          LOG.info("Could not read property {}: {}", name, e.toString());
        }
      }
      return properties;
    } catch (Exception e) {
      LOG.error("Failed to get JMS message properties.", e);
      // Only a failure outside the per-property reads, such as listing the names, ends here with
      // an empty list.
      return ArrayListFactory.newArrayList();
    }
  }

  private List<Pair> getMapEntries(XrJmsMessage message) {
    // There is no catch here, so a failure while reading map entries propagates to buildQuery or
    // buildRequest.
    if (message instanceof XrMapMessage) {

      XrMapMessage map = (XrMapMessage) message;
      List<Pair> mapEntries = new ArrayList<Pair>();
      Enumeration names = map.getMapNames();
      while (names.hasMoreElements()) {
        String key = (String) names.nextElement();
        Object value = map.getObject(key);
        String displayValue;
        if (value instanceof byte[]) {
          // Byte array values are described by their length only, never by content.
          displayValue = ContentTypes.describeBinary(((byte[]) value).length);
        } else {
          displayValue = String.valueOf(value);
        }
        mapEntries.add(new Pair(key, displayValue));
      }
      return mapEntries;
    } else {
      // Null, not an empty list, marks a message that is not a map message.
      return null;
    }
  }

  private String getTextBody(XrJmsMessage message) {
    if (message instanceof XrTextMessage) {
      String text = ((XrTextMessage) message).getText();
      // Keeps at most maxTextLength characters: with a limit of 100, a 250-character text keeps
      // its first 100 and a 40-character text stays whole.
      if (text != null) text = text.substring(0, Math.min(text.length(), maxTextLength));
      return text;
    }
    return null;
  }

  private String getMessageType(XrJmsMessage message) {
    if (message instanceof XrTextMessage) {
      return "TextMessage";
    } else if (message instanceof XrMapMessage) {
      return "MapMessage";
    } else if (message instanceof XrBytesMessage) {
      return "BytesMessage";
    } else if (message instanceof XrObjectMessage) {
      return "ObjectMessage";
    } else if (message instanceof XrStreamMessage) {
      return "StreamMessage";
    } else {
      // Null for a message implementing none of the five Xr message subtypes.
      return null;
    }
  }

}
