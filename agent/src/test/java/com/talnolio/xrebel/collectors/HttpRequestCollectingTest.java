package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.reqint.HttpServletResponseInterceptorImpl;
import com.talnolio.xrebel.stats.RequestContextListener2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A web request as the request integration collects it (behind the licence check): the HTTP
 * context is started on the request thread, the response status comes in through the response
 * interceptor, and the finisher hands the finished request, with its URL, status and time, to the
 * collector once.
 */
public class HttpRequestCollectingTest {

  private final List<RequestContext> submitted = new ArrayList<RequestContext>();

  private final RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
    @Override
    public void submit(RequestContext ctx) {
      submitted.add(ctx);
    }
  }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent());

  private final RequestInfoManager currentRequest = new RequestInfoManager() {
    @Override
    public <E extends RequestData> E getCurrentRequest(Class<E> type) {
      RequestContext rc = CurrentSinks.getPrimaryContext();
      return rc != null && type.isInstance(rc.requestData) ? type.cast(rc.requestData) : null;
    }
  };

  @Test
  public void finishedRequestReachesCollectorWithUrlStatusAndTime() {
    final RequestContext rc = RequestContext.createHttpRequestContext("POST", "/app/items", "/app", "127.0.0.1", 8080,
        "junit", "application/json", 0, true, null);
    assertSame(rc, CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return rc;
      }
    }));
    try {
      new HttpServletResponseInterceptorImpl(currentRequest).setStatus(201, null);
      finisher.finishRequest(rc);
      finisher.finishRequest(rc);
    } finally {
      CurrentSinks.stop(rc);
    }

    assertEquals(1, submitted.size());
    HttpRequestData data = (HttpRequestData) submitted.get(0).requestData;
    assertEquals("POST", data.method);
    assertEquals("/app/items", data.url);
    assertEquals(Integer.valueOf(201), data.responseStatusCode);
    assertTrue(data.end >= data.start);
  }
}
