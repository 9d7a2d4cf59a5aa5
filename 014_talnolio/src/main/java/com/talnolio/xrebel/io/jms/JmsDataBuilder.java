/*
 * Turns an intercepted JMS message, seen through the SDK's Xr* interfaces, into recorded data:
 * createEvent builds a JmsRequestData and createExceptionEvent a JmsQuery that also carries
 * timings, a stack snapshot and the exception. Both gather the same parts through the private
 * helpers: class name, message kind, destination, headers, string properties, text cut to the
 * configured length, and map entries. Header, property and destination reading catch their own
 * failures and fall back to an empty list or a placeholder name, while map and text reading let
 * exceptions reach the caller.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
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
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.DateUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Singleton
public class JmsDataBuilder {

  private static final Logger logger = LoggerFactory.getLogger("JMS");

  private IOManager ioManager;
  /**
   * Maximum number of text-body characters kept, read once from maxBodyLength when the singleton
   * is built.
   */
  private int textLimit;

//  @formatter:off
  @Inject
  public JmsDataBuilder(IOManager ioManager, RebelConfiguration configuration) {
    this.ioManager = ioManager;
    this.textLimit = configuration.maxBodyLength;
  }

  /**
   * The stack snapshot is requested from the IOManager's provider at the moment this is called.
   */
  public JmsQuery createExceptionEvent(long start, long end, XrJmsMessage message, Exception e) {
    return new JmsQuery(start, end,
        getMessageClassName(message), getMessageType(message), getDestinationName(message, "getJMSDestination"), getHeaders(message), getProperties(message), ioManager.stackProvider().getStackSnapshot(), getTruncatedText(message), getMapEntries(message), e);
  }

  /**
   * Only the name of clazz is kept; the destination is resolved by reflection here and again
   * inside getHeaders.
   */
  public JmsRequestData createEvent(Class<?> clazz, XrJmsMessage message) {
    return new JmsRequestData(clazz.getName(), getMessageClassName(message), getMessageType(message), getDestinationName(message, "getJMSDestination"), getHeaders(message), getProperties(message), getTruncatedText(message), getMapEntries(message));
  }
//  @formatter:on

  private String getMessageClassName(XrJmsMessage message) {
    return message.getClass().getName();
  }

  /**
   * An exception from any one header getter abandons the whole list, so the caller gets an empty
   * list rather than a partial one.
   */
  private List<Pair> getHeaders(XrJmsMessage message) {
    try {
//    @formatter:off
      return ListFactory.listOf(
          new Pair("JMSDestination", getDestinationName(message, "getJMSDestination")),
          new Pair("JMSDeliveryMode", getDeliveryModeName(message.getJMSDeliveryMode())),
          new Pair("JMSExpiration", DateUtils.format(message.getJMSExpiration())),
          new Pair("JMSPriority", String.valueOf(message.getJMSPriority())),
          new Pair("JMSMessageID", message.getJMSMessageID()),
          new Pair("JMSTimestamp", DateUtils.format(message.getJMSTimestamp())),
          new Pair("JMSCorrelationID", message.getJMSCorrelationID()),
          new Pair("JMSReplyTo", getDestinationName(message, "getJMSReplyTo")),
          new Pair("JMSType", message.getJMSType()),
          new Pair("JMSRedelivered", String.valueOf(message.getJMSRedelivered())));
//    @formatter:on
  } catch(Exception e) {
    logger.error("Failed to get JMS message headers.", e);
  } 
    return ListFactory.emptyList();
  }

  /**
   * Maps the JMS delivery mode codes 2 and 1 to their names; any other value comes back as its
   * number, e.g. 4 gives "4".
   */
  private String getDeliveryModeName(int deliveryMode) {
    switch (deliveryMode) {
      case 2:
        return "PERSISTENT";
      case 1:
        return "NON_PERSISTENT";
      default:
        return String.valueOf(deliveryMode);
    }
  }

  /**
   * Looks the getter up by name so one method reads both getJMSDestination and getJMSReplyTo. A
   * result that is neither an XrQueue nor an XrTopic, including null, gives "Unknown destination",
   * as does any reflection failure after it is logged.
   */
  private String getDestinationName(Object message, String methodName) {
    try {
      Method method = message.getClass().getMethod(methodName);
      Object destination = method.invoke(message);
      if(destination instanceof XrQueue) {
        return withPrefix("queue/", ((XrQueue) destination).getQueueName());
      } else if(destination instanceof XrTopic) {
        return withPrefix("topic/", ((XrTopic) destination).getTopicName());
      }
    } catch(Exception e) {
      logger.error("Failed to get JMS message destination.", e);
    } 
    return "Unknown destination";
  }

  /**
   * Adds the prefix only when missing: "orders" with "queue/" gives "queue/orders", "queue/orders"
   * stays as it is, and null gives "queue/null" through string concatenation.
   */
  private String withPrefix(String prefix, String value) {
    if(value == null || !value.startsWith(prefix)) {
      value = prefix + value;
    }
    return value;
  }

  @SuppressWarnings("unchecked")
  private List<Pair> getProperties(XrJmsMessage message) {
    try {
      Enumeration<String> names = message.getPropertyNames();
      List<Pair> result = new ArrayList<Pair>();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        // A property that cannot be read as a string is logged at info level and skipped while the
        // rest are still collected.
        try {
          String value = message.getStringProperty(name);
          // Null and empty values are dropped, so the result can be shorter than the list of
          // property names.
          if(!Strings.isNullOrEmpty(value)) {
            result.add(new Pair(name, value));
          }
        } catch (Exception e) {
          logger.info("Could not read property {}: {}", name, e.toString());
        }
      }
      return result;
    } catch(Exception e) {
      logger.error("Failed to get JMS message properties.", e);
    } 
    return ListFactory.emptyList();
  }

  @SuppressWarnings("unchecked")
  private List<Pair> getMapEntries(XrJmsMessage message) {
    // Non-map messages give null, unlike the empty list returned for a map message with no
    // entries.
    if (!(message instanceof XrMapMessage)) {
      return null;
    }

    XrMapMessage mapMessage = (XrMapMessage) message;

    List<Pair> result = new ArrayList<Pair>();

    Enumeration<String> names = mapMessage.getMapNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      Object value = mapMessage.getObject(name);

      String fmtVal;
      // Byte arrays are reduced to a description built from their length only; their contents
      // never enter the result.
      if (value instanceof byte[]) {
        fmtVal = ContentConverterUtils.binaryToString(((byte[]) value).length);
      } else {
        // A null entry becomes the text "null".
        fmtVal = String.valueOf(value);
      }

      result.add(new Pair(name, fmtVal));
    }
    return result;
  }

  private String getTruncatedText(XrJmsMessage message) {
    if(message instanceof XrTextMessage) {
      XrTextMessage textMessage = (XrTextMessage) message;
      String text = textMessage.getText();
      if(text != null) {
        // Keeps at most textLimit characters: with a limit of 100, a 250-character body keeps its
        // first 100 and a 40-character body stays whole.
        text = text.substring(0, Math.min(text.length(), this.textLimit));
      }
      return text;
    } 
    return null;
  }

  /**
   * Checks run in this order and the first match wins; a message implementing none of the five
   * interfaces gets null.
   */
  private String getMessageType(XrJmsMessage message) {
    if(message instanceof XrTextMessage) {
      return "TextMessage";
    } else if(message instanceof XrMapMessage) {
      return "MapMessage";
    } else if(message instanceof XrBytesMessage) {
      return "BytesMessage";
    } else if(message instanceof XrObjectMessage) {
      return "ObjectMessage";
    } else if(message instanceof XrStreamMessage) {
      return "StreamMessage";
    } else {
      return null;
    }
  }
}
