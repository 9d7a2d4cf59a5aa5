/*
 * Marks the start and end of message handling as a JMS request context and records outgoing JMS
 * calls as IO events. start() checks the message, opens a context through CurrentSinks and tells
 * the listeners; stop() must get that same context to notify the listeners, finish the request and
 * release the sink. startCall and endCall pair up around a call: a shared counting monitor tracks
 * how deep calls are nested, and thread-local start times belong to the outermost call. The
 * message must be an XrJmsMessage, otherwise nothing is recorded.
 */
package com.talnolio.xrebel.sdk.io.jms;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.jms.JmsDataBuilder;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.CountingMonitor;

@Singleton
public class JmsContext {
  private static final Logger log = LoggerFactory.getLogger("JMS");

  private static CountingMonitor callMonitor = new CountingMonitor();
  /**
   * Wall-clock start used as the event timestamp; the nanoTime value below is used only to measure
   * duration.
   */
  private static ThreadLocal<Long> callStartTime = new ThreadLocal<Long>();
  private static ThreadLocal<Long> callDurationStart = new ThreadLocal<Long>();

  private RequestFinisher requestFinisher;
  private IOManager ioManager;
  private JmsDataBuilder jmsBuilder;
  private final RequestContextListeners contextListeners;
  private final RequestContextFilter contextFilter;

  @Inject
  public JmsContext(RequestFinisher requestFinisher, IOManager ioManager, JmsDataBuilder jmsBuilder, RequestContextListeners contextListeners, RequestContextFilter contextFilter) {
    this.requestFinisher = requestFinisher;
    this.ioManager = ioManager;
    this.jmsBuilder = jmsBuilder;
    this.contextListeners = contextListeners;
    this.contextFilter = contextFilter;
  }

  public RequestContext start(final Class<?> c, final Object message) {
    log.trace("Starting JMS context {}", c);
    if (!validateMessage(message)) return null;

    // The supplier builds the context and returns null if building the event fails; a null result
    // leaves listeners unnotified and is returned to the caller.
    RequestContext context = CurrentSinks.start(ContextType.JMS, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        try {
          return new RequestContext(jmsBuilder.createEvent(c, (XrJmsMessage) message), ContextType.JMS);
        } catch (Exception e) {
          log.error("Failed to set context for JMS call", e);
          return null;
        }
      }
    }, contextFilter);

    if (context != null) {
      RootMethodInfo rootMethodInfo = new RootMethodInfo(c.getName() + ".onMessage", "");
      contextListeners.onContextStarted(context, rootMethodInfo);
    } else {
      log.debug("Context already set. Client code is calling the MDB directly");
    }

    return context;
  }

  public void stop(RequestContext context) {
    log.trace("Stopping JMS context {}", context);
    // Accepts the null that start() may return, so callers can always pass its result here.
    if (context == null) return;

    try {
      contextListeners.onContextStopped(context);
      requestFinisher.finishRequest(context);
    } catch (ThreadDeath death) {
      throw death;
    } catch (Throwable e) {
      log.error("Failed to register request", e);
    } finally {
      // Runs even when listeners or the finisher fail, so the sink is always released.
      CurrentSinks.stop(context);
    }
  }

  public void startCall() {
    // Times are recorded only when no call is active, so a nested startCall keeps the outer call's
    // times.
    if (!callMonitor.isActive()) {
      callStartTime.set(System.currentTimeMillis());
      callDurationStart.set(System.nanoTime());
    }
    callMonitor.enter();
  }

  public void endCall(Object message, Exception e) {
    callMonitor.exit();
    // Returns early while an outer call is still open; for example, two startCall calls then one
    // endCall returns here, and only the second endCall records the event.
    if (callMonitor.isActive()) {
      return;
    }

    if (!validateMessage(message)) return;

    try {
      // Duration is in nanoseconds, taken from the time stored by the outermost startCall.
      long duration = System.nanoTime() - callDurationStart.get();
      ioManager.add(jmsBuilder.createExceptionEvent(callStartTime.get(), duration, (XrJmsMessage) message, e));
    } catch (Exception ex) {
      log.error("Failed to add JMS IO event", ex);
    }

    callStartTime.set(null);
    callDurationStart.set(null);
  }

  public boolean isCallActive() {
    return callMonitor.isActive();
  }

  /**
   * Returns false for null or non-XrJmsMessage input, logging a warning or an error, so callers
   * can cast safely afterwards.
   */
  private boolean validateMessage(Object message) {
    if (message == null) {
      log.warn("JMS message was null");
      return false;
    }

    if (!(message instanceof XrJmsMessage)) {
      log.error("Message is not an instance of XrJmsMessage - {}", message.getClass());
      return false;
    }

    return true;
  }
}
