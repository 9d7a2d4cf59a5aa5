/*
 * API endpoint named couchbaseSettings. On GET it returns the server info as JSON. On POST it
 * takes the whole request body as a new server URL and returns the JSON result of setServerUrl.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

@Singleton
public class CouchbaseSettingsHandler implements ApiEndpoint {

  private final ServerSettings serverSettings;

  @Inject
  public CouchbaseSettingsHandler(ServerSettings serverSettings) {
    this.serverSettings = serverSettings;
  }
  @Override
  public String getName() {
    return "couchbaseSettings";
  }

  @Override
  public ResponseBody service(XrServletContext ctx, XrHttpServletRequest request, ApiRequest apiRequest)
      throws IOException {
    // Method names are matched case-sensitively; any other method ends in the XRex error below.
    if (request.getMethod().equals("GET")) {
      return ResponseBody.ofJson(serverSettings.getServerInfo());
    }
    else if (request.getMethod().equals("POST")) {
      String url;
      try {
        // The entire body text is used as the URL with no trimming here, and a read failure is
        // rethrown wrapped in an XRex error.
        url = StreamUtils.readAsString(request.getReader());
      } catch (IOException e) {
        throw XRex.error("Failed to retreive URL from request", e);
      }
      return ResponseBody.ofJson(serverSettings.setServerUrl(url));
    } else {
      throw XRex.error("GET or POST request was expected");
    }
  }
}
