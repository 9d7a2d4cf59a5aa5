/*
 * Static entry points that open and close a Quartz request context around a job run. The injected
 * constructor stores the finisher and listeners in static fields, so start and stop depend on it
 * having run first. start returns the context that stop later takes. Both catch and log any
 * Exception, so neither throws one to its caller.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.AppPackageInfo;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

@Singleton
public class QuartzSinks {

  private static final Logger log = LoggerFactory.getLogger("Quartz");

  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;

  @Inject
  public QuartzSinks(RequestFinisher rf, RequestContextListeners listeners) {
    requestFinisher = rf;
    contextListeners = listeners;
  }

  public static RequestContext start(final Object jobExecutionContext) {
    try {
      // If the object does not implement XrJobExecutionContext, the ClassCastException is caught
      // below and null is returned.
      XrJobExecutionContext context = (XrJobExecutionContext) jobExecutionContext;

      final QuartzRequestData requestData = new QuartzRequestData(context);
      // The RequestContext, with package info taken from the job class, is built by a supplier
      // given to CurrentSinks.start, which may return null; listeners are notified only for a
      // non-null result.
      RequestContext requestContext = CurrentSinks.start(ContextType.QUARTZ, new Supplier<RequestContext>() {
        @Override
        public RequestContext get() {
          return new RequestContext(requestData, ContextType.QUARTZ, AppPackageInfo.fromClass(requestData.getJobClass()));
        }
      });
      if (requestContext != null) {
        contextListeners.onContextStarted(requestContext, new RootMethodInfo(requestData.getJobClassName() + ".execute", ""));
      }
      return requestContext;
    } catch (Exception e) {
      log.error("Quartz handling failed", e);
    }
    return null;
  }

  public static void stop(RequestContext context) {
    try {
      // A null context, as start returns on failure, is ignored; otherwise listeners are told
      // first, then the finisher runs, then CurrentSinks.stop.
      if (context != null) {
        contextListeners.onContextStopped(context);

        requestFinisher.finish(context);
        CurrentSinks.stop(context);
      }
    } catch (Exception e) {
      log.error("Quartz handling failed", e);
    }
  }
}
