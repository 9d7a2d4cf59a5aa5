/*
 * Routes API requests to named RouteHandler instances and writes their replies to either of two
 * response types. The injected handler set is registered at construction. On the first request,
 * initialize starts the update checker, registers four further handlers and initializes modules.
 * handleRequest takes a handler name from the PathInfo and answers an absent or unknown name with
 * a 404 and an HTML-escaped message. Otherwise it passes the sub-path to the handler, sets cache
 * and CORS headers, then writes the handler's WebResponse, logging only quietly when the client
 * has dropped the connection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bootstrap.ModuleInitializer;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.JavassistNames;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

@Singleton
public final class ApiDispatcher {

  private static final Logger log = LoggerFactory.getLogger("Web");

  /**
   * Keyed by RouteHandler.getName(); register uses put, so a later handler with the same name
   * replaces the earlier one.
   */
  private final Map<String, RouteHandler> handlers = MapFactory.newMap();
  private volatile boolean initialized = false;
  private final UpdateChecker updateChecker;
  private final ResourceHandler serverHandler;
  private final InternalUpdatesHandler componentHandler;
  private final LicensingHandler sessionHandler;
  private final InitHandler dataHandler;

  @Inject
  public ApiDispatcher(
    UpdateChecker updateChecker,
    Set<RouteHandler> handlers,
    ResourceHandler serverHandler,
    InternalUpdatesHandler componentHandler,
    LicensingHandler sessionHandler,
    InitHandler dataHandler) {

    this.updateChecker = updateChecker;
    this.serverHandler = serverHandler;
    this.componentHandler = componentHandler;
    this.sessionHandler = sessionHandler;
    this.dataHandler = dataHandler;

    for (RouteHandler handler : handlers) {
      register(handler);
    }
  }

  /**
   * Called at the start of every request; synchronized together with the flag makes its body run
   * at most once. The flag is set before the steps, so if one of them throws, later requests do
   * not repeat them. The four handlers registered here come after the injected set, so they win
   * any name clash.
   */
  private synchronized void initialize() {
    if (!this.initialized) {
      this.initialized = true;

      updateChecker.start();

      register(this.componentHandler);
      register(this.sessionHandler);
      register(this.dataHandler);
      register(this.serverHandler);

      ModuleInitializer.lazyInitializeModules();
    }
  }

  private void register(RouteHandler handler) {
    this.handlers.put(handler.getName(), handler);
  }

  public void handleRequest(XrServletContext applicationContext, XrHttpIntegrationRequest request, XrHttpIntegrationResponse executingResponse, PathInfo routeContext) {
    initialize();
    // An empty PathInfo yields a null name, which takes the 404 branch; escapeHtml renders it as
    // "null", giving the text Component 'null' not found: .
    String handlerName = routeContext.isEmpty() ? null : routeContext.getHandlerName();

    log.trace("XRebel API request for /{}, full path: {}", handlerName, Arrays.toString(routeContext.segments));

    if (handlerName == null || !handlers.containsKey(handlerName)) {
      log.warn("Component not found: {}", handlerName);
      executingResponse.setStatus(404);
      try {
        if (executingResponse instanceof XrHttpServletResponse) {
          ((XrHttpServletResponse)executingResponse).getWriter().println("Component '" + escapeHtml(handlerName) + "' not found: ");
        } else if (executingResponse instanceof XrHttpServerResponse) {
          ((XrHttpServerResponse)executingResponse).__xr__write("Component '" + escapeHtml(handlerName) + "' not found: ");
        }
      } catch (Exception e) {
        // Failures while writing the 404 body are only logged; the status has already been set.
        log.error(null, e);
      }
    } else {
      try {
        // The handler runs before any header is set; an exception from it other than IOException
        // propagates to the caller with nothing written here.
        WebResponse handlerResponse = handlers.get(handlerName).handle(applicationContext, request, routeContext.getSubPath());
        // Headers are set before the body is written so they are in place before the response goes
        // out.
        writeHeaders(executingResponse, routeContext);
        if (executingResponse instanceof XrHttpServletResponse) {
          handlerResponse.writeToServlet((XrHttpServletResponse) executingResponse);
        } else if (executingResponse instanceof XrHttpServerResponse) {
          handlerResponse.writeToServer((XrHttpServerResponse) executingResponse, routeContext);
        }
      } catch (IOException e) {
        //e.g. connection was closed or flushed from the remote end
        if (isNamedClass(e.getClass(), JavassistNames.dotJoin("org", "apache.catalina.connector.ClientAbortException")) || matchesPrefix(e.getMessage(), "An established connection was aborted")) {
          // Matching by class name means the abort class need not be loadable here; either match
          // logs only at debug level.
          log.debug("Client aborted connection: " + e.getMessage());
        } else {
          log.warn("Exception while writing HTTP response: ", e);
        }
      }
    }
  }

  private void writeHeaders(XrHttpIntegrationResponse response, PathInfo routeContext) throws IOException {
    boolean isFont = routeContext.toString().endsWith(".woff");
    String maybeNoStore = isFont ? "" : ", no-store";
    response.setHeader("Cache-Control", "no-cache, max-age=0, must-revalidate" + maybeNoStore);
    response.setHeader("Access-Control-Allow-Origin", "*");
    if (isFont) {
      response.setHeader("Pragma", "");
    }
    if (response instanceof XrHttpServerResponse) {
      ((XrHttpServerResponse)response).setKeepAlive();
    }
  }

  /**
   * Escapes the five HTML-special characters so a request-supplied name is printed as text, e.g.
   * <b> becomes &lt;b&gt;; null becomes the literal "null".
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private boolean matchesPrefix(String messageOrNull, String prefix) {
    return messageOrNull != null && messageOrNull.startsWith(prefix);
  }

  private boolean isNamedClass(Class<?> clazz, String s) {
    return clazz.getName().equals(s);
  }

}
