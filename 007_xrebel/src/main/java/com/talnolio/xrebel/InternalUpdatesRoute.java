/*
 * Returns a recorded request context as JSON, keyed by an event id. It has two 403 gates: first
 * the license must be online, then a RemoteEventService must have been injected. After those, it
 * looks up the context for the eventId parameter and renders it with RequestDataConverter2,
 * answering 404 when nothing is found.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.Ref;

@Singleton
public class InternalUpdatesRoute implements ApiEndpoint {

  protected static final Logger log = LoggerFactory.getLogger("InternalUpdates");

  private final Ref<LicenseService> licenseRef;
  private final RequestDataConverter2 eventRenderer;
  /**
   * Not final because it arrives through an optional setter injection. It stays null when no
   * binding exists, which service treats as remoting disabled.
   */
  private RemoteEventService remoteEventService;

  @Inject
  public InternalUpdatesRoute(Ref<LicenseService> licenseRef, RequestDataConverter2 eventRenderer) {
    this.licenseRef = licenseRef;
    this.eventRenderer = eventRenderer;
  }

  @Inject(optional=true)
  public void setRemoteEventService(RemoteEventService remoteEventService) {
    this.remoteEventService = remoteEventService;
  }

  @Override
  public String getName() {
    return "internalUpdates";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request,
      ApiRequest path) {
    if(!licenseRef.get().isOnline()) {
      return ResponseBody.ofStatus(403);
    }

    // Only enabled when remoting enabled
    if(remoteEventService == null) {
      log.info("Remoting not enabled");
      return ResponseBody.ofStatus(403);
    }

    String eventId = request.getParameter("eventId");
    // A missing eventId skips the lookup and leaves the context null, so it ends in the same 404
    // as an unknown id.
    RequestContext toJsonCtx = (eventId == null ? null : remoteEventService.takeContext(eventId));

    log.info("Event #{} context: {}", eventId, toJsonCtx);

    if (toJsonCtx == null) {
      return ResponseBody.ofStatus(404);
    }

    return ResponseBody.ofJson(eventRenderer.convert(toJsonCtx));
  }

}
