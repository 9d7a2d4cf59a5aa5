/*
 * Tracks RabbitMQ message handling: incoming deliveries become request contexts that are opened,
 * reported to listeners and finished, and outgoing messages are recorded as timed IO events. The
 * injector-built singleton stores itself in a static field in its constructor, and the static
 * entry points delegate to that instance, so it must be constructed before any of them is called.
 * A start call returns the context that the later stop call must receive, and stop does nothing
 * for null. Message bodies are truncated to the configured maximum length before they are kept.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.RabbitEnvelope;
import com.talnolio.xrebel.RabbitRequestData;
import com.talnolio.xrebel.TimedIoEvent;
import com.talnolio.xrebel.RabbitMessageInfo;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.AppPackageInfo;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

@Singleton
public class RabbitMQContext {
    private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

    /**
     * Set by the constructor. It is null until the injector builds this class, and each new
     * construction replaces it.
     */
    private static RabbitMQContext INSTANCE;

    private RequestFinisher requestFinisher;
    private RebelConfiguration config;
    private IOCollector ioCollector;
    /**
     * Optionally injected, so it can stay null, in which case the JMS duplicate check is skipped.
     */
    private JmsContext jmsContext;

    private final RequestContextListeners contextListeners;

    @Inject
    public RabbitMQContext(RequestFinisher requestFinisher, IOCollector ioCollector, RebelConfiguration config, RequestContextListeners contextListeners) {
        this.requestFinisher = requestFinisher;
        this.config = config;
        this.ioCollector = ioCollector;
        this.contextListeners = contextListeners;
        INSTANCE = this;
    }

    @Inject(optional = true)
    public void setJmsContext(@Nullable JmsContext jmsContext) {
        this.jmsContext = jmsContext;
    }

    /**
     * Entry point for a raw delivery. Envelope and properties must be the Xr envelope and
     * properties types, or context creation fails and null is returned.
     */
    public static RequestContext start(Class<?> clazz, String method, String consumerTag, Object envelope, Object properties, byte[] body) {
        return INSTANCE.startImpl(clazz, method, consumerTag, envelope, properties, body);
    }

    public static RequestContext start(Class<?> clazz, String method, XrSpringRabbitMessage message) {
        return INSTANCE.startImpl(clazz, method, message);
    }

    /**
     * Only properties that carry Spring routing data start a context; otherwise null is returned
     * and no listener is notified.
     */
    private RequestContext startImpl(Class<?> clazz, String method, XrSpringRabbitMessage message) {
        XrBasicProperties basicProperties = message.__xr__getProperties();

        if (basicProperties instanceof XrSpringRabbitRouting) {
            XrSpringRabbitRouting springProperties = (XrSpringRabbitRouting) basicProperties;

            return startImpl(clazz, method, springProperties.getConsumerTag(),
                    new RabbitEnvelope(springProperties.getReceivedExchange(), springProperties.getReceivedRoutingKey()),
                    basicProperties, message.getBody());
        }
        return null;
    }

    private RequestContext startImpl(final Class<?> clazz, final String method, final String consumerTag,
                                     final Object envelope, final Object properties, final byte[] body) {
        log.trace("Starting RabbitMQ context {}", clazz);
        final byte[] messageBody = getBodyBytes(body);

        RequestContext context = CurrentSinks.start(ContextType.RABBITMQ, new Supplier<RequestContext>() {
            @Override
            public RequestContext get() {
                // Any failure while building the request data, including a failed cast of envelope
                // or properties, is logged and yields null instead of propagating.
                try {
                    return new RequestContext(
                        new RabbitRequestData(clazz, method, consumerTag, (XrEnvelope) envelope, (XrBasicProperties) properties, messageBody),
                        ContextType.RABBITMQ,
                        AppPackageInfo.fromClass(clazz));
                } catch (Exception e) {
                    log.error("Failed to create context for RabbitMQ call", e);
                    return null;
                }
            }
        });

        // Listeners hear of the start only when a context exists, with the root method named after
        // the class plus ".handleDelivery".
        if (context != null) {
            contextListeners.onContextStarted(context, new RootMethodInfo(clazz.getName() + ".handleDelivery", ""));
        }

        return context;
    }

    public static void stop(RequestContext context) {
        INSTANCE.stopImpl(context);
    }

    private void stopImpl(RequestContext context) {
        log.trace("Stopping RabbitMQ context {}", context);
        if (context != null) {
            // Listeners are told first, then the request is finished. An exception in either is
            // logged, and the finally block always releases the context from CurrentSinks.
            try {
                contextListeners.onContextStopped(context);
                requestFinisher.finish(context);
            } catch (Exception e) {
                log.error("Failed to register request", e);
            } finally {
                CurrentSinks.stop(context);
            }
        }
    }

    public static void registerRabbitMessage(TimeMeasurement measurement, String exchange, String routingKey,
                                             Object properties, byte[] bodyBytes, Exception error) {
        INSTANCE.registerRabbitMessageImpl(measurement, exchange, routingKey, properties, bodyBytes, error);
    }

    private void registerRabbitMessageImpl(TimeMeasurement measurement, String exchange, String routingKey,
                                           Object properties, byte[] bodyBytes, Exception error) {
        // skip when an active JMS call already reports this message
        if (jmsContext != null && jmsContext.isCallActive()) {
            log.debug("Message is already handled by JMS module. Rabbit is skipping.");
            return;
        }

        // The stack trace is taken at registration time, and a failed cast of properties or any
        // other error is logged rather than thrown to the caller.
        try {
            ioCollector.add(new TimedIoEvent(
                measurement.startTimeInMillis,
                measurement.durationInNanos,
                ioCollector.stackProvider().getStackTrace(),
                error,
                new RabbitMessageInfo(exchange, routingKey, (XrBasicProperties) properties, getBodyBytes(bodyBytes))));
        } catch (Exception ex) {
            log.error("Failed to register RabbitMQ event: " + ex, ex);
        }
    }

    private byte[] getBodyBytes(byte[] body) {
        // Returns a new array of at most maxBodyLength bytes, so later changes to the caller's
        // array do not reach the record. A 10000-byte body with a limit of 4096 keeps its first
        // 4096 bytes, and a 100-byte body is copied whole.
        byte[] copy = new byte[Math.min(body.length, config.maxBodyLength)];
        System.arraycopy(body, 0, copy, 0, copy.length);
        return copy;
    }

}
