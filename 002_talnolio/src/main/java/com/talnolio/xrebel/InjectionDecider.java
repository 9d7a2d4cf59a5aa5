/*
 * Decides for each request whether the page should receive injected content by running rejections
 * in a fixed order: requests with an event id header, webapps the checker reports as disabled,
 * HTTP methods other than GET (or POST when configuration allows it), static-file extensions, JSF
 * resource paths, and stylesheet-only Accept headers. The first failing check returns false. Only
 * a request that passes every check is logged and accepted.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.UriUtils;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.Locale;

@Singleton
public class InjectionDecider {

  private static final Logger LOG = LoggerFactory.getLogger("Injection");

  private final RebelConfiguration configuration;
  private final DataObfuscator requestFormatter;
  private final DisabledWebappChecker urlFilter;

  @Inject
  public InjectionDecider(RebelConfiguration configuration, DataObfuscator requestFormatter, DisabledWebappChecker urlFilter) {
    this.configuration = configuration;
    this.requestFormatter = requestFormatter;
    this.urlFilter = urlFilter;
  }

  /**
   * @return true if this request / route should be injected.
   */
  public boolean shouldInject(XrServletContext context, XrHttpServletRequest request) {
    if (isAsyncRequest(request)) {
      return false;
    }

    if (!isInstrumentationNeeded(context, request)) {
      return false;
    }

    if (!isAllowedMethod(request.getMethod())) {
      return false;
    }

    // The URI is lowercased with a fixed English locale before path parameters are stripped, so a
    // suffix such as .CSS still matches ".css" whatever the default locale is.
    String path = UriUtils.stripUriPathParameters(request.getRequestURI().toLowerCase(Locale.ENGLISH));
    if (isStaticResource(path)) {
      return false;
    }

    String query = request.getQueryString();
    if (hasJsfResourcePath(path, query)) {
      return false;
    }

    String accept = request.getHeader("Accept");
    if (accept != null && !accept.contains("htm") && accept.contains("text/css")) {
      return false;
    }

    // The request URI goes through requestFormatter before it reaches the log.
    LOG.info("Injection allowed for request " + requestFormatter.obfuscateUrl(request.getRequestURI(), "a65f4bf22bdd793dca6963ffe7fa0c62"));
    return true;
  }

  private boolean hasJsfResourcePath(String path, String query) {
    // The path is lowercased but the query string is raw. Because && binds tighter than ||, a null
    // query only disables the second test.
    return path.contains("javax.faces.resource") || query != null && query.contains("javax.faces.resource");
  }

  private boolean isInstrumentationNeeded(XrServletContext context, XrHttpServletRequest request) {
    return urlFilter.isEnabled(context, request.getRequestURL().toString());
  }

  private boolean isStaticResource(String path) {
    // These are pure suffix checks. For example, "/file.json" does not end with ".js", so it is
    // not treated as static.
    return path.endsWith(".css")
      || path.endsWith(".js")
      || path.endsWith(".png")
      || path.endsWith(".jpg")
      || path.endsWith(".gif")
      || path.endsWith(".ico")
      || path.endsWith(".pdf")
      || path.endsWith(".js.xhtml")
      || path.endsWith(".xml");
  }

  private boolean isAsyncRequest(XrHttpServletRequest request) {
    String xrebeleventid = request.getHeader("x-xrebel-event-id");
    // Any non-empty x-xrebel-event-id header blocks injection. An empty value counts as absent.
    return xrebeleventid != null && !xrebeleventid.isEmpty();
  }

  private boolean isAllowedMethod(String method) {
    // Method names are compared case-sensitively. POST passes only when injectionPostMethod is
    // set, and every rejected method is logged at info level.
    if ("GET".equals(method)) {
      return true;
    } else if ("POST".equals(method) && configuration.injectionPostMethod) {
      return true;
    } else {
      LOG.info("Injection for method {} not allowed", method);
      return false;
    }
  }

}
