/*
 * Answers, per servlet context, whether weaving applies. The constructor reads the active lines of
 * the disabled-deployments store once and builds a DisabledWebappMatcher from them. isEnabled
 * consults the matcher only the first time a context is seen. It stores that answer in the context
 * attribute _XRebelEnabled, so later calls reuse it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.util.Collections;
import java.util.List;

/**
 * Checks if given web-apps are enabled or disabled.
 */
public class DisabledWebappChecker {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private final DisabledWebappMatcher matcher;
  private final StartupLogger registrar;

  @Inject
  public DisabledWebappChecker(RebelConfiguration config, StartupLogger registrar, AgentResourceLoader resourceLoader) {
    this.registrar = registrar;
    List<String> deployments;

    try {
      DisabledDeploymentsStore store = new DisabledDeploymentsStore(config, resourceLoader);
      ConfigurationFile disabled = store.load();

      deployments = disabled.getActiveLines();
    } catch (Exception e) {
      log.error("Unable to load disabled-deployments", e);
      deployments = Collections.emptyList();
    }

    matcher = new DisabledWebappMatcher(deployments);
  }

  /**
   * Returns whether the weaving is enabled for given servlet context.
   */
  public boolean isEnabled(XrServletContext servletContext, String className) {
    // A context flagged _XRebelDestroyed gets false before the cache is read or written.
    if (Boolean.TRUE.equals(servletContext.getAttribute("_XRebelDestroyed"))) {
      return false;
    }

    Boolean xrEnabled = (Boolean) servletContext.getAttribute("_XRebelEnabled");
    if (xrEnabled == null) {
      xrEnabled = !matcher.matches(servletContext);

      // Startup is logged only on the first, uncached check of an enabled context, and only when a
      // class name is given.
      if (xrEnabled && className != null) {
        registrar.logStartup(servletContext, className);
      }

      servletContext.setAttribute("_XRebelEnabled", xrEnabled);
    }

    // This runs after the cache is filled, so an admin console context can be cached and logged as
    // enabled and still get false here.
    if (isAdminGuiContext(servletContext)) {
      return false;
    }

    return xrEnabled;
  }

  /**
   * Detects the unnamed GlassFish admin console context by its temp directory.
   */
  private boolean isAdminGuiContext(XrServletContext servletContext) {
    // Only a context whose name is exactly the empty string qualifies; a null name returns false.
    if (servletContext == null || !"".equals(servletContext.getServletContextName())) {
      return false;
    }

    Object tempdir = servletContext.getAttribute("javax.servlet.context.tempdir");
    if (tempdir == null) return false;
    String path = tempdir.toString();
    return path.contains("__admingui") && path.contains("glassfish");
  }
}
