package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

/**
 * A route of the web UI API. ApiDispatcher registers it under {@link #getName()} and hands it the
 * rest of the path after that name.
 */
public interface RouteHandler {

  String getName();

  /**
   * The path excludes the route's name: for "resources/app" the "resources" route receives "app".
   */
  WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) throws IOException;
}
