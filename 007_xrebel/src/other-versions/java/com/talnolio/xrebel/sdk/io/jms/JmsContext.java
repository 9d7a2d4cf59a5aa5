/*
 * Times JMS message handling for profiling. start opens a JMS request context for a message
 * handler class and notifies listeners, and stop closes the context and passes it to the request
 * finisher. startCall and endCall time JMS calls and record one IO event for each outermost call.
 * The static entry points all delegate to the injected instance kept in INSTANCE. Nesting is
 * counted by a static CountingMonitor, and the start times live in thread-locals, so only the
 * first enter sets them and only the final exit reads and clears them.
 */
package com.talnolio.xrebel.sdk.io.jms;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.jms.JmsDataBuilder;
import com.talnolio.xrebel.sdk.collectors.AppPackageInfo;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.util.CountingMonitor;

@Singleton
public class JmsContext {

	private static final Logger log = LoggerFactory.getLogger("JMS");

	/**
	 * Set by the constructor; the static methods dereference it, so calling any of them before
	 * injection throws NullPointerException.
	 */
	private static JmsContext INSTANCE;

	private RequestFinisher requestFinisher;
	private IOManager ioManager;
	private JmsDataBuilder jmsBuilder;
	private final RequestContextListeners contextListeners;

	private static CountingMonitor callMonitor = new CountingMonitor();

	private static ThreadLocal<Long> callStartTime = new ThreadLocal<Long>();
	private static ThreadLocal<Long> callDurationStart = new ThreadLocal<Long>();

	@Inject
	public JmsContext(RequestFinisher requestFinisher, IOManager ioManager, JmsDataBuilder jmsBuilder, RequestContextListeners contextListeners) {
		this.requestFinisher = requestFinisher;
		this.ioManager = ioManager;
		this.jmsBuilder = jmsBuilder;
		this.contextListeners = contextListeners;
		INSTANCE = this;
	}

	public static RequestContext start(Class<?> clazz, Object message) {
		return INSTANCE.startImpl(clazz, message);
	}

	private RequestContext startImpl(final Class<?> clazz, final Object message) {
		log.trace("Starting JMS context {}", clazz);
		if (!(message instanceof XrJmsMessage)) {
			log.error("Message is not an instance of XrJmsMessage - {}", message);
			return null;
		}

		// The supplier returns null when building the request fails, and a null context takes the
		// branch below, so callers of start must handle null.
		RequestContext context = CurrentSinks.start(ContextType.JMS, new Supplier<RequestContext>() {

			@Override
			public RequestContext get() {
				try {
					return new RequestContext(jmsBuilder.buildRequest(clazz, (XrJmsMessage) message), ContextType.JMS, AppPackageInfo.fromClass(clazz));
				} catch (Exception e) {
					log.error("Failed to set context for JMS call", e);
					return null;
				}
			}
		});

		if (context != null) {
			contextListeners.onContextStarted(context, new RootMethodInfo(clazz.getName() + ".onMessage", ""));
		} else {
			// apparently client code is calling the MDB directly
			log.debug("Context already set. Client code is calling the MDB directly");
		}

		return context;
	}

	public static void stop(RequestContext context) {
		INSTANCE.stopImpl(context);
	}

	private void stopImpl(RequestContext context) {
		log.trace("Stopping JMS context {}", context);
		if (context != null) {
			// ThreadDeath is rethrown so thread termination is not swallowed; any other failure is
			// only logged, and the finally block still detaches the context from CurrentSinks.
			try {
				contextListeners.onContextStopped(context);
				requestFinisher.canFinish(context);
			} catch (ThreadDeath death) {
				throw death;
			} catch (Throwable e) {
				log.error("Failed to register request", e);
			} finally {
				CurrentSinks.stop(context);
			}
		}
	}

	public static void startCall() {
		// Only the outermost call records start times: after two nested startCall calls the times
		// come from the first and the counter is at 2.
		if (!callMonitor.isActive()) {
			// measure first call
			callStartTime.set(System.currentTimeMillis());
			callDurationStart.set(System.nanoTime());
		}
		callMonitor.enter();
	}

	public static void endCall(Object message, Exception e) {
		INSTANCE.endCallImpl(message, e);
	}

	private void endCallImpl(Object message, Exception e) {
		callMonitor.exit();
		// With two nested calls the first endCall returns here, and the second builds a single
		// query spanning the outer call.
		if (callMonitor.isActive()) {
			return;
		}

		if (!(message instanceof XrJmsMessage)) {
			log.error("Message is not an instance of XrJmsMessage - {}", message);
			return;
		}
		try {
			// The duration comes from nanoTime, while the wall-clock start from currentTimeMillis
			// stamps the event.
			long totalRunningTime = System.nanoTime() - callDurationStart.get();
			ioManager.add(jmsBuilder.buildQuery(callStartTime.get(), totalRunningTime, (XrJmsMessage) message, e));
		} catch (Exception e1) {
			log.error("Failed to add JMS IO event", e1);
		}

		// Cleared after recording so the next outermost startCall begins with fresh values.
		callStartTime.set(null);
		callDurationStart.set(null);
	}

	public boolean isCallActive() {
		return callMonitor.isActive();
	}
}
