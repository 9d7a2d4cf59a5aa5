/*
 * Turns RabbitMQ deliveries into request contexts and records published messages as IO events. The
 * static start, stop and registerRabbitMessage calls delegate to the instance saved by the
 * injected constructor, so that construction must happen first. Each start is paired with stop on
 * the returned context, which notifies listeners, passes the context to RequestFinisher and calls
 * CurrentSinks.stop. Message bodies are copied and truncated to the configured maximum before they
 * are stored.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.RabbitMqEnvelope;
import com.talnolio.xrebel.RabbitMqRequestData;
import com.talnolio.xrebel.RabbitMQQuery;
import com.talnolio.xrebel.RabbitMQPublishInfo;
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

	private static RabbitMQContext INSTANCE;

	private static final Logger log = LoggerFactory.getLogger("RabbitMQ");

	private RequestFinisher requestFinisher;
	private RebelConfiguration config;
	private IOCollector ioCollector;

	/**
	 * Optional; when it is bound and a JMS call is active, publishes are left to the JMS module so
	 * the same message is not also recorded here.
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

	public static RequestContext start(final Class<?> listenerClass, final String listenerMethod, final String consumerTag, final Object envelope, final Object properties, final byte[] body) {
		return INSTANCE.startImpl(listenerClass, listenerMethod, consumerTag, envelope, properties, body);
	}

	public static RequestContext start(final Class<?> listenerClass, final String listenerMethod, final XrSpringRabbitMessage message) {
		return INSTANCE.startImpl(listenerClass, listenerMethod, message);
	}

	private RequestContext startImpl(final Class<?> listenerClass, final String listenerMethod, final XrSpringRabbitMessage message) {
		RequestContext context = null;

		// Only messages whose properties implement XrSpringRabbitRouting start a context, using
		// their consumer tag, received exchange and routing key; otherwise null is returned and
		// nothing is started.
		XrBasicProperties returnProperties = message.__xr__getProperties();
		if (returnProperties instanceof XrSpringRabbitRouting) {
			XrSpringRabbitRouting props = (XrSpringRabbitRouting) returnProperties;
			final String consumerTag = props.getConsumerTag();
			final XrEnvelope envelope = new RabbitMqEnvelope(props.getReceivedExchange(), props.getReceivedRoutingKey());
			final XrBasicProperties properties = returnProperties;
			final byte[] body = message.getBody();

			context = startImpl(listenerClass, listenerMethod, consumerTag, envelope, properties, body);
		}

		return context;
	}

	private RequestContext startImpl(final Class<?> listenerClass, final String listenerMethod, final String consumerTag, final Object envelope, final Object properties, final byte[] body) {
		log.trace("Starting RabbitMQ context {}", listenerClass);
		final byte[] messageBody = getBodyBytes(body);
		RequestContext context = CurrentSinks.start(ContextType.RABBITMQ, new Supplier<RequestContext>() {

			@Override
			public RequestContext get() {
				// The casts of envelope and properties happen here, so a wrong type is logged and
				// the supplier returns null instead of throwing.
				try {
					RabbitMqRequestData requestData = new RabbitMqRequestData(listenerClass, listenerMethod, consumerTag, (XrEnvelope) envelope, (XrBasicProperties) properties, messageBody);
					return new RequestContext(requestData, ContextType.RABBITMQ, AppPackageInfo.fromClass(listenerClass));
				} catch (Exception e) {
					log.error("Failed to create context for RabbitMQ call", e);
					return null;
				}
			}
		});
		if (context != null) {
			// Listeners hear only about contexts that were actually created, and the root method
			// is always reported as handleDelivery on the listener class, whatever listenerMethod
			// was passed.
			contextListeners.onContextStarted(context, new RootMethodInfo(listenerClass.getName() + ".handleDelivery", ""));
		}
		return context;
	}

	public static void stop(RequestContext context) {
		INSTANCE.stopImpl(context);
	}

	private void stopImpl(RequestContext context) {
		log.trace("Stopping RabbitMQ context {}", context);
		// A null context, as returned when start was skipped or failed, is ignored.
		if (context == null) {
			return;
		}
		try {
			contextListeners.onContextStopped(context);
			requestFinisher.canFinish(context);
		} catch (Exception e) {
			log.error("Failed to register request", e);
		} finally {
			// Runs even when the listeners or the finisher throw, so CurrentSinks.stop is reached
			// for every non-null context.
			CurrentSinks.stop(context);
		}
	}

	public static void registerRabbitMessage(TimeMeasurement measurement, String exchange, String routingKey, Object properties, byte[] body, Exception exception) {
		INSTANCE.registerRabbitMessageImpl(measurement, exchange, routingKey, properties, body, exception);
	}

	private void registerRabbitMessageImpl(TimeMeasurement measurement, String exchange, String routingKey, Object properties, byte[] body, Exception exception) {
		if (jmsContext != null && jmsContext.isCallActive()) {
			log.debug("Message is already handled by JMS module. Rabbit is skipping.");
			return;
		}

		try {
			// The properties cast and the body copy sit inside the try, so a bad argument is
			// logged and the event dropped instead of being thrown back into the publish call.
			RabbitMQPublishInfo info = new RabbitMQPublishInfo(exchange, routingKey, (XrBasicProperties) properties, getBodyBytes(body));
			RabbitMQQuery event = new RabbitMQQuery(measurement.startTimeInMillis, measurement.durationInNanos, ioCollector.stackProvider().getStackTrace(), exception, info);
			ioCollector.add(event);
		} catch (Exception e) {
			log.error("Failed to register RabbitMQ event: " + e, e);
		}
	}

	private byte[] getBodyBytes(byte[] body) {
		// For example, a 10,000-byte body with maxMessageBodySize 4096 yields its first 4096
		// bytes, and a shorter body is copied whole.
		byte[] result = new byte[Math.min(body.length, config.maxMessageBodySize)];
		System.arraycopy(body, 0, result, 0, result.length);
		return result;
	}

}
