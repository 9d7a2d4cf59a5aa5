/*
 * Server side of remote-event linking. When an incoming request carries the event-id header and
 * the license check passes, it answers with its own context id and version headers. It then keeps
 * the context, so a later lookup by that id can remove and return it.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.CacheBuilders;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.Map;

@Singleton
public class RemoteEventServiceImpl implements RemoteEventService {
  /**
   * Contexts are keyed by the string form of their local contextId, with the builder's limit set
   * to 1000 entries.
   */
  private Map<String, RequestContext> contexts = new CacheBuilders.CacheBuilder<String, RequestContext>()
      .limit(1000)
      .build();

  private final Ref<LicenseService> licenseRef;

  private final XRebelRuntime runtime;

  @Inject
  public RemoteEventServiceImpl(Ref<LicenseService> licenseRef, XRebelRuntime runtime) {
    this.runtime = runtime;
    this.licenseRef = licenseRef;
  }

  @Override
  public void attachRemoteContext(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    String id = request.getHeader("X-XRebel-Event-Id");
    // A missing or empty header, or an unlicensed runtime, leaves the context and the response
    // untouched.
    if (!StringUtils.isEmpty(id)) {
      if (!licenseRef.get().isLicensed()) {
        return;
      }
      response.setHeader("X-XRebel-Event-Id", String.valueOf(context.contextId));
      response.setHeader("X-XRebel-Version", runtime.getSpecificationVersion());
      context.remoteId = id;
      // localRemote records whether the caller's event id is currently active in CurrentSinks.
      context.localRemote = CurrentSinks.isActive(context.remoteId);
      contexts.put(context.contextId.toString(), context);
    }
  }

  @Override
  public RequestContext removeContext(String eventId) {
    return contexts.remove(eventId);
  }
}
