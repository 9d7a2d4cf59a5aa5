/*
 * Turns a Quartz job run into a request context. start wraps the job execution context in
 * QuartzRequestData, opens a QUARTZ context through CurrentSinks and notifies listeners; stop
 * closes the context start returned. The collaborators sit in static fields filled by the injected
 * constructor, so the singleton must be built before either static method runs. Exceptions in both
 * methods are only logged, and start then returns null.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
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
  public QuartzSinks(RequestFinisher requestFinisher, RequestContextListeners contextListeners) {
    QuartzSinks.requestFinisher = requestFinisher;
    QuartzSinks.contextListeners = contextListeners;
  }

  public static RequestContext start(Object object) {
    try {
      // An argument not implementing XrJobExecutionContext throws ClassCastException here, so
      // start logs it and returns null.
      final XrJobExecutionContext jobContext = (XrJobExecutionContext) object;
      final QuartzRequestData requestData = new QuartzRequestData(jobContext);
      // The context is built inside the supplier, so it is created only if CurrentSinks.start
      // calls it; a null ctx skips the listener.
      RequestContext ctx = CurrentSinks.start(ContextType.QUARTZ, new Supplier<RequestContext>() {
        @Override
        public RequestContext get() {
          return new RequestContext(requestData, ContextType.QUARTZ, AppPackageInfo.fromClass(requestData.getJobClass()));
        }
      });
      if (ctx != null) {
        // The root method is named after the job class, e.g. pkg.MyJob gives pkg.MyJob.execute.
        contextListeners.onContextStarted(ctx, new RootMethodInfo(requestData.getJobClassName() + ".execute", ""));
      }
      return ctx;
    } catch (Exception ex) {
      log.error("Quartz handling failed", ex);
    }
    return null;
  }

  public static void stop(RequestContext ctx) {
    try {
      // A null context, as start returns on failure, makes stop do nothing; otherwise a throw in
      // one call skips the calls after it.
      if (ctx != null) {
        contextListeners.onContextStopped(ctx);
        requestFinisher.canFinish(ctx);
        CurrentSinks.stop(ctx);
      }
    } catch (Exception ex) {
      log.error("Quartz handling failed", ex);
    }
  }
}
