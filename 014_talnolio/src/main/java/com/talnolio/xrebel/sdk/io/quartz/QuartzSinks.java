/*
 * Opens and closes a QUARTZ request context around a job execution, so listeners and the request
 * finisher see each job run as a request. The injected constructor stores its collaborators in
 * static fields, which the static start and stop read, so an instance must be created before
 * either is called. start returns the context that stop later takes, and both methods log and
 * swallow exceptions instead of throwing.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

@Singleton
public class QuartzSinks {

  private static final Logger log = LoggerFactory.getLogger("Quartz");

  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;
  private static RequestContextFilter contextFilter;

  @Inject
  public QuartzSinks(RequestFinisher requestFinisher, RequestContextListeners contextListeners, RequestContextFilter contextFilter) {
    QuartzSinks.requestFinisher = requestFinisher;
    QuartzSinks.contextListeners = contextListeners;
    QuartzSinks.contextFilter = contextFilter;
  }

  /**
   * The argument must implement XrJobExecutionContext; any other type fails the cast, is logged
   * and yields null. CurrentSinks.start may also return null, in which case no listener is
   * notified and null is returned.
   */
  public static RequestContext start(Object jobExecutionContext) {
    try {
      XrJobExecutionContext executionContext = (XrJobExecutionContext) jobExecutionContext;
      final QuartzRequestData requestData = new QuartzRequestData(executionContext);
      RequestContext requestContext =
          CurrentSinks.start(ContextType.QUARTZ, new Supplier<RequestContext>() {
            @Override
            public RequestContext get() {
              return new RequestContext(requestData, ContextType.QUARTZ);
            }
          }, contextFilter);
      if (requestContext != null) {
        // The root method is named after the job class plus .execute, for example
        // com.example.MyJob.execute, with an empty second argument.
        contextListeners.onContextStarted(requestContext, new RootMethodInfo(requestData.getJobClassName() + ".execute", ""));
      }
      return requestContext;
    } catch (Exception e) {
      log.error("Quartz handling failed", e);
      return null;
    }
  }

  /**
   * A null context, such as start returns on failure, is ignored.
   */
  public static void stop(RequestContext requestContext) {
    try {
      if (requestContext != null) {
        // Listeners are told of the stop before the request is finished and before
        // CurrentSinks.stop is called.
        contextListeners.onContextStopped(requestContext);
        requestFinisher.finishRequest(requestContext);
        CurrentSinks.stop(requestContext);
      }
    } catch (Exception e) {
      log.error("Quartz handling failed", e);
    }
  }
}
