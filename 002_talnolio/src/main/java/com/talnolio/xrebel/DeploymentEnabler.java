package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.Collections;
import java.util.List;

public class DeploymentEnabler {
  private static final Logger log = LoggerFactory.getLogger("XRebel");

  private final DisabledDeployments disabledDeployments;
  private final DeploymentReporter reporter;

  @Inject
  public DeploymentEnabler(RebelConfiguration configuration, DeploymentReporter reporter) {
    this.reporter = reporter;
    List<String> entries;
    try {
      // If the file cannot be loaded, the error is logged and no deployment is treated as
      // disabled.
      entries = new DisabledDeploymentsStore(configuration).loadConfiguration().getEntries();
    } catch (Exception ex) {
      log.error("Unable to load disabled-deployments", ex);
      entries = Collections.emptyList();
    }
    disabledDeployments = new DisabledDeployments(entries);
  }

  /**
   * Checks whether XRebel is enabled in the current deployment and stores the result in the servlet context.
   *
   * @param ctx          corresponding servlet context
   * @param deploymentId if not {@code null} the deployment is reported upon first getting enabled
   * @return {@code true} if XRebel is enabled in the current deployment
   */
  public boolean isEnabled(XrServletContext ctx, String deploymentId) {
    // don't enable for destroyed context
    if (Boolean.TRUE.equals(ctx.getAttribute("_XRebelDestroyed"))) {
      return false;
    }
    // The result is cached in the context, so matching and reporting run once per context.
    Boolean isEnabled = (Boolean) ctx.getAttribute("_XRebelEnabled");
    if (isEnabled == null) {
      isEnabled = !disabledDeployments.isDisabled(ctx);
      if (isEnabled && deploymentId != null) {
        // Reported only on the first check, and only when the deployment is enabled.
        reporter.report(ctx, deploymentId);
      }
      ctx.setAttribute("_XRebelEnabled", isEnabled);
    }
    return isEnabled;
  }
}
