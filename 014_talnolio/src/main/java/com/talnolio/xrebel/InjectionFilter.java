/*
 * Decides per request whether a response may receive the injection. It runs its checks in a fixed
 * order and returns false at the first one that fails: an event id header, a webapp disabled for
 * the URL, a method other than GET or an allowed POST, a static-resource path suffix, a JSF
 * resource in the path or query, and an Accept header asking for CSS but not HTML. Only a request
 * that passes all of them is logged and accepted.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.UriUtils;

import java.util.Locale;

@Singleton
public class InjectionFilter {

  private static final Logger LOG = LoggerFactory.getLogger("Injection");

  private final RebelConfiguration configuration;
  private final DataObfuscator logObfuscator;
  private final DisabledWebappChecker urlFilter;

  @Inject
  public InjectionFilter(RebelConfiguration configuration, DataObfuscator logObfuscator, DisabledWebappChecker urlFilter) {
    this.configuration = configuration;
    this.logObfuscator = logObfuscator;
    this.urlFilter = urlFilter;
  }

  public boolean shouldInject(XrServletContext context, XrHttpIntegrationRequest req) {
    String eventId = req.getHeader("x-xrebel-event-id");
    // requests that already carry an event id are not injected
    if (eventId != null && !eventId.isEmpty()) {
      return false;
    }
    if (!urlFilter.isEnabled(context, req.getRequestURL().toString())) {
      return false;
    }
    // check if the request method verb is ok for injection
    if (!isMethodAllowed(req.getMethod())) {
      return false;
    }
    // Lowercased with Locale.ENGLISH so the suffix tests ignore case whatever the default locale;
    // for example "/Css/Site.CSS" becomes "/css/site.css" and is rejected as static.
    String path = UriUtils.stripUriPathParameters(req.getRequestURI().toLowerCase(Locale.ENGLISH));
    if (isStaticResource(path)) {
      return false;
    }
    String queryParams = null;
    // Only servlet requests expose a query string here; for other requests just the path is
    // searched.
    if (req instanceof XrHttpServletRequest) {
      queryParams = ((XrHttpServletRequest)req).getQueryString();
    }
    if (path.contains("javax.faces.resource") || (queryParams != null && queryParams.contains("javax.faces.resource"))) {
      return false;
    }
    String acceptHeader = req.getHeader("Accept");
    if (acceptHeader != null) {
      if (!acceptHeader.contains("htm") && acceptHeader.contains("text/css")) {
        return false;
      }
    }
    LOG.info("Injection allowed for request " + logObfuscator.obfuscateUrl(req.getRequestURI(), "a65f4bf22bdd793dca6963ffe7fa0c62"));
    return true;
  }

  private boolean isStaticResource(String pathLowercase) {
    return pathLowercase.endsWith(".css") || pathLowercase.endsWith(".js") || pathLowercase.endsWith(".png") ||
        pathLowercase.endsWith(".jpg") || pathLowercase.endsWith(".gif") || pathLowercase.endsWith(".ico") ||
        pathLowercase.endsWith(".pdf") || pathLowercase.endsWith(".js.xhtml") || pathLowercase.endsWith(".xml");
  }

  private boolean isMethodAllowed(String method) {
    // Putting the literal first in equals makes a null method fall through to the log and false
    // instead of throwing; verbs are compared case-sensitively.
    if ("GET".equals(method)) {
      return true;
    } else if ("POST".equals(method) && configuration.injectionPostMethod) {
      return true;
    }
    // POST is allowed only when enabled in the configuration; other verbs never are.
    LOG.info("Injection for method {} not allowed", method);
    return false;
  }

}
