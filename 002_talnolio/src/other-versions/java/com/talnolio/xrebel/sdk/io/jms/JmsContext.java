/*
 * Brackets message-driven calls with a request context and records JMS IO events. The static
 * `start` and `stop` methods delegate to the instance set by the constructor: `start` opens a JMS
 * `RequestContext` through `CurrentSinks` and notifies listeners, and `stop` notifies listeners,
 * finishes the request and always closes the context. Separately, `startCall` and `endCall` track
 * nesting with a static `CountingMonitor`. Start times are stored in thread-locals only on
 * outermost entry, and one IO event is built only when the outermost call exits. `endCall` must
 * run on the same thread as its `startCall`, because the times are thread-local.
 */
package com.talnolio.xrebel.sdk.io.jms;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.jms.JmsDataBuilder;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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

  private static JmsContext INSTANCE;
  private RequestFinisher requestFinisher;
  private IOManager ioManager;
  private JmsDataBuilder jmsBuilder;
  private final RequestContextListeners contextListeners;

  /**
   * Incrementing countered around the execution of MDB. We don't interest in internal API calls -
   * only outer-most.
   */
  private static CountingMonitor callMonitor = new CountingMonitor();

  /**
   * Wall-clock start time of the outer-most call.
   */
  private static ThreadLocal<Long> callStartTime = new ThreadLocal<Long>();

  /**
   * Nano time at the start of the outer-most call, used to compute its duration.
   */
  private static ThreadLocal<Long> callDurationStart = new ThreadLocal<Long>();

  @Inject
  public JmsContext(
      RequestFinisher requestFinisher,
      IOManager ioManager,
      JmsDataBuilder jmsBuilder,
      RequestContextListeners contextListeners
      ) {
    this.requestFinisher = requestFinisher;
    this.ioManager = ioManager;
    this.jmsBuilder = jmsBuilder;
    this.contextListeners = contextListeners;
    INSTANCE = this;
  }

  public static RequestContext start(final Class<?> clazz, final Object message) {
    return INSTANCE.startImpl(clazz, message);
  }

  private RequestContext startImpl(final Class<?> clazz, final Object message) {
    log.trace("Starting JMS context {}", clazz);
    // Messages that are not `XrJmsMessage` are rejected with null. `stopImpl` ignores a null
    // context, so the start/stop pair stays safe to call.
    if (!(message instanceof XrJmsMessage)) {
      log.error("Message is not an instance of XrJmsMessage - {}", message);
      return null;
    }

    // The supplier returns null when building the context throws.
    RequestContext context = CurrentSinks.start(ContextType.JMS, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        try {
          return new RequestContext(
              jmsBuilder.build(clazz, (XrJmsMessage) message),
              ContextType.JMS,
              AppPackageInfo.fromClass(clazz)
              );
        }
        catch (Exception e) {
          log.error("Failed to set context for JMS call", e);
          return null;
        }
      }
    });

    if (context != null) {
      contextListeners.onContextStarted(
          context,
          new RootMethodInfo(clazz.getName() + ".onMessage", "")
          );
    }
    else { // this is fine when the client code is calling the MDB directly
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
      try {
        contextListeners.onContextStopped(context);
        requestFinisher.finish(context);
      }
      catch (ThreadDeath death) {
        throw death;
      }
      catch (Throwable e) {
        log.error("Failed to register request", e);
      }
      finally {
        // Closing the context in `finally` means it is released even when listeners or the
        // finisher throw.
        CurrentSinks.stop(context);
      }
    }
  }

  /**
   * Starts bookkeeping of JMS call timings.
   */
  public static void startCall() {
    // Only the outermost entry records times. For example, `startCall`, `startCall`, `endCall`,
    // `endCall` yields one event spanning the outer pair.
    if (!callMonitor.isActive()) {
      callStartTime.set(System.currentTimeMillis());
      callDurationStart.set(System.nanoTime());
    }
    callMonitor.enter();
  }

  /**
   * Ends the bookkeeping of JMS call timings.
   */
  public static void endCall(Object message, Exception e) {
    INSTANCE.endCallImpl(message, e);
  }

  private void endCallImpl(Object message, Exception e) {
    // The monitor is exited before the check, so an inner `endCall` leaves it active and returns
    // without an event.
    callMonitor.exit();
    if (callMonitor.isActive()) {
      return;
    }

    if (! (message instanceof XrJmsMessage)) {
      log.error("Message is not an instance of XrJmsMessage - {}", message);
      return;
    }

    try {
      // The duration comes from `nanoTime` for precision, while `callStartTime` supplies the
      // wall-clock timestamp of the event.
      long dur = System.nanoTime() - callDurationStart.get();
      ioManager.add(jmsBuilder.buildIOEvent(callStartTime.get(), dur, (XrJmsMessage) message, e));
    }
    catch (Exception ex) {
      log.error("Failed to add JMS IO event", ex);
    }
    // The times are cleared even if building or adding the event failed, so the next outermost
    // call starts clean.
    callStartTime.set(null);
    callDurationStart.set(null);
  }

  public boolean isCallActive() {
    return callMonitor.isActive();
  }
}
