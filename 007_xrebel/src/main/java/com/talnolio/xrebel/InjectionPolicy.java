package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.UriUtils;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.Locale;

@Singleton
public class InjectionPolicy {
  private static final Logger LOG = LoggerFactory.getLogger("Injection");

  private final RebelConfiguration configuration;
  private final DataObfuscator urlBuilder;
  private final DisabledWebappChecker urlFilter;

  @Inject
  public InjectionPolicy(RebelConfiguration configuration,
                         DataObfuscator urlBuilder,
                         DisabledWebappChecker urlFilter) {
    this.configuration = configuration;
    this.urlBuilder = urlBuilder;
    this.urlFilter = urlFilter;
  }

  public boolean shouldInject(XrServletContext context, XrHttpServletRequest request) {
    String eventId = request.getHeader("x-xrebel-event-id");
    // A non-empty x-xrebel-event-id header rules injection out; an empty value counts as absent.
    if (eventId != null && !eventId.isEmpty()) {
      return false;
    }
    String fullUrl = request.getRequestURL().toString();
    if (!urlFilter.isEnabled(context, fullUrl)) {
      return false;
    }

    String method = request.getMethod();
    if (!isMethodAllowed(method)) {
      return false;
    }
    // Lower-cased with the English locale so suffix tests do not depend on the default locale; for
    // example /IMG/LOGO.PNG matches .png.
    String path = UriUtils.stripUriPathParameters(request.getRequestURI().toLowerCase(Locale.ENGLISH));
    if (isStaticResource(path)) {
      return false;
    }
    String queryString = request.getQueryString();
    // The marker is excluded whether it appears in the path or in the query string. && binds
    // tighter than ||, so the null check guards only the query test.
    if (path.contains("javax.faces.resource")
        || queryString != null && queryString.contains("javax.faces.resource")) {
      return false;
    }
    String accept = request.getHeader("Accept");
    if (accept != null && !accept.contains("htm") && accept.contains("text/css")) {
      return false;
    }
    LOG.info("Injection allowed for request " +
        urlBuilder.obfuscateUrl(request.getRequestURI(), "REPLACE_WITH_URL_KEY"));
    return true;
  }

  /**
   * A suffix test on the lower-cased path, so a .xhtml page passes unless it ends in .js.xhtml.
   */
  private boolean isStaticResource(String path) {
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

  /**
   * Methods are compared case-sensitively; POST also needs postInjectionEnabled, and every other
   * method is logged and refused.
   */
  private boolean isMethodAllowed(String method) {
    if ("GET".equals(method)) {
      return true;
    }
    if ("POST".equals(method) && configuration.postInjectionEnabled) {
      return true;
    }
    LOG.info("Injection for method {} not allowed", method);
    return false;
  }
}
