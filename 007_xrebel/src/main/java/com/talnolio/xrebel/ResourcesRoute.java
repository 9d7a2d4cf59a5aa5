/*
 * Serves bundled UI resources by path. serveResource resolves a path with ResourceLocator, then
 * serveUrl picks a content type from the path's suffix and streams the resource as is. xrebel.html
 * is the exception: it is read whole and passed through IndexPageRenderer with the current
 * request's id. LicensingRoute reuses serveResource for its own pages. Unknown paths and
 * unsupported suffixes end in routing errors, except missing .map files, which give a plain 404.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Charsets;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourcesRoute implements ApiEndpoint {

  private final RequestInfoManager requestInfoManager;
  private final ResourceLocator resourceLocator;
  private final IndexPageRenderer requestIdInjector;

  public ResourcesRoute(RequestInfoManager requestInfoManager, ResourceLocator resourceLocator,
      IndexPageRenderer requestIdInjector) {
    this.requestInfoManager = requestInfoManager;
    this.resourceLocator = resourceLocator;
    this.requestIdInjector = requestIdInjector;
  }

  @Override
  public String getName() {
    return "resources";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request,
      ApiRequest path) {
    // The whole request path, as given by ApiRequest.toString, is the resource name.
    return serveResource(path.toString());
  }

  protected ResponseBody serveResource(String cmd) {
    URL resource = resourceLocator.findResource(cmd);
    if (resource == null) {
      // A missing .map path returns a bare 404. Every other missing path throws a routing problem
      // naming it.
      if(cmd.endsWith(".map")) {
        return ResponseBody.ofStatus(404);
      }
      throw XRex.routingProblem("Resource '" + cmd + "' not found");
    }
    return serveUrl(cmd, resource);
  }

  private ResponseBody serveUrl(String cmd, URL resource) {
    try {
      // Checks run in order and the first matching suffix wins; only JavaScript gets an explicit
      // UTF-8 charset. A path matching no suffix leaves the try block and fails as an unsupported
      // file type.
      if (cmd.endsWith(".js")) {
        return ResponseBody.ofStream("text/javascript;charset=UTF-8", resource.openStream());
      }
      else if (cmd.endsWith(".css")) {
        return ResponseBody.ofStream("text/css", resource.openStream());
      }
      else if (cmd.endsWith(".png")) {
        return ResponseBody.ofStream("image/png", resource.openStream());
      }
      else if (cmd.endsWith(".svg")) {
        return ResponseBody.ofStream("image/svg+xml", resource.openStream());
      }
      else if (cmd.endsWith(".eot")) {
        return ResponseBody.ofStream("application/vnd.ms-fontobject", resource.openStream());
      }
      else if (cmd.endsWith(".ttf")) {
        return ResponseBody.ofStream("font/ttf", resource.openStream());
      }
      else if (cmd.endsWith(".otf")) {
        return ResponseBody.ofStream("font/opentype", resource.openStream());
      }
      else if (cmd.endsWith(".woff")) {
        return ResponseBody.ofStream("application/font-woff", resource.openStream());
      }
      else if (cmd.endsWith(".ico")) {
        return ResponseBody.ofStream("image/x-icon", resource.openStream());
      }
      else if (cmd.endsWith("xrebel.html")) {
        // If we're serving xrebel.html then inject the request id to it
        return ResponseBody.ofText("text/html", injectRequestId(resource.openStream()));
      }
      else if (cmd.endsWith(".html")) {
        // Reached only for names not ending in xrebel.html, because the branch before catches
        // those first for request-id injection.
        return ResponseBody.ofStream("text/html", resource.openStream());
      }
    }
    catch (IOException ex) {
      // An IOException from opening or reading the resource is rethrown as XRex naming the path.
      throw XRex.error("Error serving resource: " + cmd + " (" + ex + ")");
    }
    throw XRex.routingProblem("Unsupported file type: " + cmd);
  }

  private String injectRequestId(InputStream stream) throws IOException {
    // Reads the whole resource into memory as UTF-8 and closes the stream, because the template is
    // rendered as a string.
    String content = new String(IoUtil.toByteArrayAndClose(stream), Charsets.UTF_8);
    String requestId = currentRequestId();
    // Without a current RequestData there is no id to inject, so the page is refused with an error
    // instead of being served unrendered.
    if (requestId != null) {
      return requestIdInjector.renderTemplate(content, requestId);
    }
    else {
      throw XRex.error("Invalid state while requesting XRebel ninja UI (missing current request id)");
    }
  }

  private String currentRequestId() {
    RequestData data = requestInfoManager.getCurrentRequest(RequestData.class);
    // The request id is turned into text with String.valueOf before injection.
    return data != null ? String.valueOf(data.requestId) : null;
  }

}
