/*
 * Serves bundled static files by id: the route path is looked up through ResourceLocator, and the
 * file extension picks a content type for a streamed response. One page, xrebel.html, is instead
 * read fully into a string. Its CSP nonce placeholders are replaced through XrCSPNonce, and
 * IndexPageRenderer then renders it with the id of the current request taken from
 * RequestInfoManager. Unsupported extensions become routing problems.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.reqint.injection.XrCSPNonce;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Singleton
public class ResourceHandler implements RouteHandler {

  private final RequestInfoManager requestInfoManager;
  private final ResourceLocator resourceLocator;
  private final IndexPageRenderer htmlRenderer;

  @Inject
  public ResourceHandler(RequestInfoManager requestInfoManager, ResourceLocator resourceLocator, IndexPageRenderer htmlRenderer) {
    this.requestInfoManager = requestInfoManager;
    this.resourceLocator = resourceLocator;
    this.htmlRenderer = htmlRenderer;
  }

  @Override
  public String getName() {
    return "resources";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {
    // The whole remaining path is the resource id, which findResource uses both for the lookup and
    // for choosing the content type.
    String resourceId = path.toString();
    return findResource(resourceId, request);
  }

  /**
   * Uses the same lookup without a request; findResource hands the null request on to toResponse.
   */
  protected WebResponse loadResource(String resourceId) {
    return findResource(resourceId, null);
  }

  protected WebResponse findResource(String resourceId, XrHttpIntegrationRequest request) {
    URL url = resourceLocator.findResource(resourceId);
    if (url == null) {
      if (resourceId.endsWith(".map")) {
        // missing source maps get a plain 404 instead of a routing error
        return WebResponse.ofStatus(404);
      }
      // Any other missing resource is reported as a routing problem rather than as a status
      // response.
      throw XRex.routingProblem("Resource '" + resourceId + "' not found");
    }
    return toResponse(resourceId, url, request);
  }

  private WebResponse toResponse(String resourceId, URL url, XrHttpIntegrationRequest request) {
    try {
      // The suffix tests run top to bottom and the first match wins; "xrebel.html" is tested
      // before ".html" so that page gets the request id rendered in instead of being streamed
      // unchanged.
      if (resourceId.endsWith(".js")) {
        return WebResponse.ofStream("text/javascript;charset=UTF-8", url.openStream());
      } else if (resourceId.endsWith(".css")) {
        return WebResponse.ofStream("text/css", url.openStream());
      } else if (resourceId.endsWith(".png")) {
        return WebResponse.ofStream("image/png", url.openStream());
      } else if (resourceId.endsWith(".svg")) {
        return WebResponse.ofStream("image/svg+xml", url.openStream());
      } else if (resourceId.endsWith(".gif")) {
        return WebResponse.ofStream("image/gif", url.openStream());
      } else if (resourceId.endsWith(".eot")) {
        return WebResponse.ofStream("application/vnd.ms-fontobject", url.openStream());
      } else if (resourceId.endsWith(".ttf")) {
        return WebResponse.ofStream("font/ttf", url.openStream());
      } else if (resourceId.endsWith(".otf")) {
        return WebResponse.ofStream("font/opentype", url.openStream());
      } else if (resourceId.endsWith(".woff")) {
        return WebResponse.ofStream("application/font-woff", url.openStream());
      } else if (resourceId.endsWith(".ico")) {
        return WebResponse.ofStream("image/x-icon", url.openStream());
      } else if (resourceId.endsWith("xrebel.html")) {
        return WebResponse.ofText("text/html", injectRequestId(url.openStream(), request));
      } else if (resourceId.endsWith(".html")) {
        return WebResponse.ofStream("text/html", url.openStream());
      } else {
        throw XRex.routingProblem("Unsupported file type: " + resourceId);
      }
    } catch (IOException e) {
      // A failure to open the resource stream is rethrown as an XRex error carrying the resource
      // id and the exception text.
      throw XRex.error("Error serving resource: " + resourceId + " (" + e + ")");
    }
  }

  private String injectRequestId(InputStream html, XrHttpIntegrationRequest request) throws IOException {
    // The page is decoded in full as UTF-8 because it must be edited as text before it is sent.
    String htmlString = new String(IoUtil.toByteArrayAndClose(html), StandardCharsets.UTF_8);
    String requestId = currentRequestId();
    // Rendering needs a current request id; without one an error is thrown and no partial page is
    // produced.
    if (requestId == null) throw XRex.error("Invalid state while requesting XRebel Standalone UI (missing current request id)");
    // Nonce placeholders are replaced first, and the resulting text is then passed with the
    // request id to the template renderer.
    htmlString = new XrCSPNonce(request).replace(htmlString);
    return this.htmlRenderer.renderTemplate(htmlString, requestId);
  }

  private String currentRequestId() {
    RequestData rd = this.requestInfoManager.getCurrentRequest(RequestData.class);
    // The numeric requestId is turned into text with String.valueOf; null means no RequestData is
    // bound to the current request.
    return rd != null ? String.valueOf(rd.requestId) : null;
  }
}
