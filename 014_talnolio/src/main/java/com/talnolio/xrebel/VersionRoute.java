/*
 * Exposes the auto-updater over the version route. GET with the command "status" returns a JSON
 * object holding one status string. POST with "updateNow" or "skipUpdate" runs an update or
 * disables updates and answers JSON true. The command comes from path.getSegment() for both
 * methods. Unknown commands raise an XRex error, and methods other than GET and POST raise a
 * routing problem.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class VersionRoute implements RouteHandler {

  private final static Logger log = LoggerFactory.getLogger("Version");

  private final AutoUpdate updater;

  @Inject
  public VersionRoute(AutoUpdate updater) {
    this.updater = updater;
  }

  @Override
  public String getName() {
    return "version";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {
    log.info("Handling /version request: {}", request);

    final String command = path.getSegment();

    if (request.getMethod().equals("POST")) {
      return commandResponse(path, command);

    } else if (request.getMethod().equals("GET")) {
      return statusResponse(path, command);
    } else {
      throw XRex.routingProblem(request.getMethod() + " method not allowed");
    }

  }

  private WebResponse statusResponse(PathInfo path, String command) {
    if ("status".equals(command)) {
      Map<String, String> body = new HashMap<String, String>();
      body.put("status", updaterStatus());
      return WebResponse.ofJson(body);

    } else {
      throw XRex.error("Unknown path '" + path.toString() + "'");
    }
  }

  /**
   * Checked IO and interruption failures from the updater are rethrown as XRex errors that name
   * the path, as are unknown commands.
   */
  private WebResponse commandResponse(PathInfo path, String command) {
    try {

      if ("updateNow".equals(command)) {
        updater.performUpdate();
        return WebResponse.ofJson(true);

      } else if ("skipUpdate".equals(command)) {
        updater.disableUpdates();
        return WebResponse.ofJson(true);

      } else {
        throw XRex.error("Unknown path '" + path.toString() + "'");
      }

    } catch(IOException e) {
      throw XRex.error("IOException while handling command '" + path.toString() + "'", e);

    } catch(InterruptedException e) {
      throw XRex.error("InterruptedException while handling command '" + path.toString() + "'", e);
    }
  }

  /**
   * Checks run in a fixed priority. For example, when an update is both pending and locked, the
   * result is "manualUpdateAvailable". Any exception is logged and reported as "notUpdated", the
   * same string as a genuine not-updated state.
   */
  private String updaterStatus() {
    try {
      if (updater.isUpdatePending()) {
        return "manualUpdateAvailable";

      } else if (updater.canUpdate()) {
        return "autoUpdateConfirmationNeeded";

      } else if (updater.isLocked()) {
        return "autoUpdateScheduled";
        
      } else if (!updater.isAutoUpdated()) {
        return "notUpdated";
        
      } else {
        return "autoUpdateApplied";
      }

    } catch(Exception e) {
      log.warn("Failed to get updater status", e);
      return "notUpdated";
    }
  }
}
