/*
 * Route handler registered under the name "couchbaseSettings" that reads or changes server
 * settings. A GET returns the server info as JSON; a POST reads the whole request body as the new
 * server URL and returns the result of setServerUrl as JSON. Any other method throws an XRex
 * error.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

@Singleton
public class CouchbaseSettingsHandler implements RouteHandler {

  private final ServerSettings settings;

  @Inject
  public CouchbaseSettingsHandler(ServerSettings settings) {
    this.settings = settings;
  }

  @Override
  public String getName() {
    return "couchbaseSettings";
  }

  @Override
  public WebResponse handle(XrServletContext servletContext, XrHttpIntegrationRequest request, PathInfo pathTail) throws IOException {
    // The method comparison is case-sensitive, so a lowercase "get" falls through to the error at
    // the end.
    if (request.getMethod().equals("GET")) {
      return WebResponse.ofJson(settings.getServerInfo());
    }

    if (request.getMethod().equals("POST")) {
      String url;

      try {
        // The body is read in full and passed on unchanged, so a trailing newline or spaces become
        // part of the URL.
        url = IOUtils.toString(request.getReader());
      } catch (IOException e) {
        throw XRex.error("Failed to retreive URL from request", e);
      }
      return WebResponse.ofJson(settings.setServerUrl(url));
    }

    throw XRex.error("GET or POST request was expected");
  }
}
