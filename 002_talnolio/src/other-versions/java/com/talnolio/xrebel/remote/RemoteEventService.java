/*
 * Contract for registering the request context of an incoming call that carries an event id, and
 * for removing it by id later.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public interface RemoteEventService {

  void attachRemoteContext(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response);

  RequestContext removeContext(String eventId);

}
