/*
 * Handles POST commands on the version route. skipUpdate and updateNow are forwarded to the
 * ListenerRegistry and answer true, while any other command is an error. IO and interruption
 * failures from the registry are rethrown as XRex errors that name the route.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

/**
 * Encapsulates functionality that deals with product version related tasks
 */
@Singleton
public class VersionComponent implements Component {

  private static final Logger log = LoggerFactory.getLogger("Version");

  private final ListenerRegistry updater;

  @Inject
  public VersionComponent(ListenerRegistry updater) {
    this.updater = updater;
  }

  @Override
  public String getName() {
    return "version";
  }

  @Override
  public ComponentResult handle(XrServletContext ctx, XrHttpServletRequest request, Route route) {
    log.info("Handling VersionComponent for request: {}", request);

    // Other HTTP methods are rejected as a routing problem before any command runs.
    if (!request.getMethod().equals("POST")) {
      throw XRex.routingProblem(request.getMethod() + " method not allowed");
    }


    try {

      // The command is taken from the route, not from request parameters.
      String path = route.getCommand();

      if ("skipUpdate".equals(path)) {
        updater.skipUpdate();
        return ComponentResult.of(true);

      } else if ("updateNow".equals(path)) {
        updater.updateNow();
        return ComponentResult.of(true);

      } else {
        // An unknown command is reported with the whole route text, not only the command.
        throw XRex.error("Unknown path '" + route.toString() + "'");
      }
    } catch (IOException ioe) {
      throw XRex.error("IOException while handling command '" + route.toString() + "'", ioe);

    } catch (InterruptedException ie) {
      throw XRex.error("InterruptedException while handling command '" + route.toString() + "'", ie);

    }
  }
}
