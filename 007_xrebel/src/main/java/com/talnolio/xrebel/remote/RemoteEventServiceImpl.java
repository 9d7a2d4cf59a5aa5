package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.Caches;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.Map;

@Singleton
public class RemoteEventServiceImpl implements RemoteEventService {

  /**
   * Bounded at 1000 entries, so contexts that are never taken cannot grow without limit. Keys are
   * contextId strings.
   */
  private Map<String, RequestContext> contexts = new Caches.CacheBuilder<String, RequestContext>().maximumSize(1000).build();

  private final Ref<LicenseService> licenseRef;

  private final XRebelRuntime runtime;

  @Inject
  public RemoteEventServiceImpl(Ref<LicenseService> licenseRef, XRebelRuntime runtime) {
    this.runtime = runtime;
    this.licenseRef = licenseRef;
  }

  /**
   * Registers the context of an incoming request that carries a remote event id.
   */
  @Override
  public void registerIncoming(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    String remoteId = request.getHeader("X-XRebel-Event-Id");
    // Requests without the header are not registered. When the license is not online, nothing is
    // registered and no headers are echoed.
    if(!StringUtils.isEmpty(remoteId)) {
      if (!licenseRef.get().isOnline()) {
        return;
      }

      response.setHeader("X-XRebel-Event-Id", String.valueOf(context.contextId));
      response.setHeader("X-XRebel-Version", runtime.getSpecificationVersion());
      context.setRemoteInfo(remoteId, isTraceDataRequested(request));
      // Keyed by this side's context id, the same value echoed in the response header.
      contexts.put(context.contextId.toString(), context);
    }
  }

  /**
   * Whether the trace data should be recorded based on the incoming header.
   */
  private boolean isTraceDataRequested(XrHttpServletRequest request) {
    // Only the exact, case-sensitive string "true" enables tracing. A missing header gives false.
    return "true".equals(request.getHeader("X-XRebel-Trace-Data-Enabled"));
  }

  /**
   * Returns the context registered for given remoteId. The call automatically removes the registered context.
   */
  @Override
  public RequestContext takeContext(String remoteId) {
    // Null if the id was never registered, was already taken, or was evicted.
    RequestContext context = contexts.remove(remoteId);
    return context;
  }

  /**
   * Removes given remote id from cache.
   */
  @Override
  public void discardContext(String remoteId) {
    takeContext(remoteId);
  }
}
