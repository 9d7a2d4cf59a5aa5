/*
 * Turns RabbitMQ deliveries into request contexts and individual messages into recorded I/O
 * events. A start overload builds a context through CurrentSinks and notifies the listeners; stop
 * must later get that same context so it can notify, finish and release it. registerRabbitMessage
 * records a message unless the optional JMS module is mid-call. Bodies are trimmed to the
 * configured size on both paths, and most failures are logged rather than thrown.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.RabbitEnvelope;
import com.talnolio.xrebel.RabbitMqRequestData;
import com.talnolio.xrebel.RabbitMqIoQuery;
import com.talnolio.xrebel.RabbitMessage;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

@Singleton
public class RabbitMQContext {

  private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

  private RequestFinisher requestFinisher;

  private RebelConfiguration config;

  private IOCollector ioCollector;

  private final RequestContextListeners contextListeners;

  private final RequestContextFilter contextFilter;

  /**
   * Null when no JmsContext was bound; registerRabbitMessage checks this before asking about an
   * active JMS call.
   */
  @Nullable
  private final JmsContext jmsContext;

  @Inject
  public RabbitMQContext(RequestFinisher requestFinisher, IOCollector ioCollector, RebelConfiguration config, RequestContextListeners contextListeners,
      RequestContextFilter contextFilter, Optional<JmsContext> optionalJmsContext) {
    this.requestFinisher = requestFinisher;
    this.config = config;
    this.ioCollector = ioCollector;
    this.contextListeners = contextListeners;
    this.contextFilter = contextFilter;
    this.jmsContext = optionalJmsContext.orNull();
  }

  public RequestContext start(final Class<?> listenerClass, final String listenerMethod, final String consumerTag,
      final Object envelope, final Object probaperties, final byte[] body) {
    return startImpl(listenerClass, listenerMethod, consumerTag, envelope, probaperties, body);
  }

  public RequestContext start(final Class<?> listenerClass, final String listenerMethod, final XrSpringRabbitMessage xrSpringRabbitMessage) {
    return startImpl(listenerClass, listenerMethod, xrSpringRabbitMessage);
  }

  /**
   * Only properties that are also XrSpringRabbitRouting supply the consumer tag, exchange and
   * routing key. Any other kind returns null, which stop ignores.
   */
  private RequestContext startImpl(final Class<?> listenerClass, final String listenerMethod, final XrSpringRabbitMessage xrSpringRabbitMessage) {
    final XrBasicProperties properties = xrSpringRabbitMessage.__xr__getProperties();
    if (properties instanceof XrSpringRabbitRouting) {
      final XrSpringRabbitRouting routing = (XrSpringRabbitRouting) properties;
      return startImpl(listenerClass, listenerMethod, routing.getConsumerTag(),
          new RabbitEnvelope(routing.getReceivedExchange(), routing.getReceivedRoutingKey()), properties, xrSpringRabbitMessage.getBody());
    }
    return null;
  }

  private RequestContext startImpl(final Class<?> listenerClass, final String listenerMethod, final String consumerTag, final Object envelope,
      final Object probaperties, final byte[] body) {
    log.trace("Starting RabbitMQ context {}", listenerClass);
    // Trimmed outside the supplier's try, so a null body throws out of start instead of being
    // logged.
    final byte[] messageBody = getBodyBytes(body);
    // A failing cast of envelope or properties, or a failing constructor, is logged and the
    // supplier yields null.
    final RequestContext requestContext = CurrentSinks.start(ContextType.RABBITMQ, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        try {
          return new RequestContext(
              new RabbitMqRequestData(listenerClass, listenerMethod, consumerTag, (XrEnvelope) envelope, (XrBasicProperties) probaperties, messageBody),
              ContextType.RABBITMQ);
        } catch (Exception e) {
          log.error("Failed to create context for RabbitMQ call", e);
          return null;
        }
      }
    }, contextFilter);
    // The root method is the listener class name plus ".handleDelivery", whatever listenerMethod
    // holds; for example, a.b.Consumer gives a.b.Consumer.handleDelivery.
    if (requestContext != null) {
      contextListeners.onContextStarted(requestContext, new RootMethodInfo(listenerClass.getName() + ".handleDelivery", ""));
    }
    return requestContext;
  }

  public void stop(RequestContext requestContext) {
    log.trace("Stopping RabbitMQ context {}", requestContext);
    if (requestContext != null) {
      try {
        // If this throws, finishRequest is skipped, but CurrentSinks.stop still runs in the
        // finally block.
        contextListeners.onContextStopped(requestContext);
        requestFinisher.finishRequest(requestContext);
      } catch (Exception e) {
        log.error("Failed to register request", e);
      } finally {
        CurrentSinks.stop(requestContext);
      }
    }
  }

  public void registerRabbitMessage(TimeMeasurement timeMeasurement, String queue, String routingKey, Object envelope, byte[] body, Exception exception) {
    // Prevents a message that the JMS module is already handling from being recorded a second
    // time.
    if (jmsContext != null && jmsContext.isCallActive()) {
      log.debug("Message is already handled by JMS module. Rabbit is skipping.");
      return;
    }
    try {
      // The envelope argument is cast to XrBasicProperties. Any failure, including that cast, is
      // logged and not passed to the caller.
      ioCollector.add(new RabbitMqIoQuery(timeMeasurement.startTimeInMillis, timeMeasurement.durationInNanos,
          ioCollector.stackProvider().getStackSnapshot(), exception,
          new RabbitMessage(queue, routingKey, (XrBasicProperties) envelope, getBodyBytes(body))));
    } catch (Exception e) {
      log.error("Failed to register RabbitMQ event: " + e, e);
    }
  }

  // Copies at most the configured number of leading body bytes
  private byte[] getBodyBytes(byte[] body) {
    // For example, a 10,000-byte body with a limit of 4,096 yields its first 4,096 bytes, while a
    // 100-byte body is copied whole into a fresh array.
    final byte[] body1 = new byte[Math.min(body.length, config.maxMessageBodySize)];
    System.arraycopy(body, 0, body1, 0, body1.length);
    return body1;
  }
}
