/*
 * Appends share records through a FileLogWriter opened on a fixed file name in the configured hub
 * directory. Each accepted POST becomes one write of the page, url and deleteUrl parameters.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.File;
import java.io.IOException;

@Singleton
public class SharesHandler implements RouteHandler {

  private final FileLogWriter shareStore;

  @Inject
  public SharesHandler(RebelConfiguration config) {
    this.shareStore = new FileLogWriter(new File(config.hubDirectory, "xrebel-hub-shares.txt"));
  }

  @Override
  public String getName() {
    return "sharing";
  }

  /**
   * Handles share requests coming via POST method. Stores their data in xrebel-hub-shares.txt file.
   *
   * @return a 201 status response once the share is stored
   */
  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) throws IOException {
    if (!request.getMethod().equals("POST")) {
      // Non-POST requests raise a general XRex error here rather than a routing problem.
      throw XRex.error("Method not allowed");
    }

    try {
      String page = request.getParameter("page");
      String trace = request.getParameter("url");

      // Both "page" and "url" must be non-null and non-empty, so "" fails; "deleteUrl" is optional
      // and may be passed on as null.
      if (!StringUtils.isNotEmpty(page) || !StringUtils.isNotEmpty(trace)) {
        throw XRex.error("Invalid parameters");
      }

      shareStore.write(page, trace, request.getParameter("deleteUrl"));

      return WebResponse.ofStatus(201);
    } catch (IOException e) {
      // Write failures are rethrown as an XRex error with the cause attached.
      throw XRex.error("Failed to save trace", e);
    }
  }
}
