/*
 * API endpoint named "version" that accepts only POST and dispatches on the request command.
 * skipUpdate calls dismissConfirmation and updateNow calls scheduleUpdate on the injected
 * ConfigSource, and each answers JSON true. Any other method, any unknown command, and any
 * IOException or InterruptedException from the source become XRex exceptions instead of responses.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;

/**
 * Guice creates one instance per injector, so every request shares this ConfigSource.
 */
@Singleton
public class VersionComponent implements ApiEndpoint {
  private static final Logger logger = LoggerFactory.getLogger("Version");
  private final ConfigSource updater;
  
  @Inject
  public VersionComponent(ConfigSource updater) {
    this.updater = updater;
  }
  
  @Override
  public String getName() {
    return "version";
  }
  
  @Override
  public ResponseBody service(XrServletContext ctx, XrHttpServletRequest req, ApiRequest apiRequest) {
    logger.info("Handling VersionComponent for request: {}", req);
    String method = req.getMethod();
    if (!method.equals("POST")) {
      throw XRex.routingProblem(method + " method not allowed");
    }
    try {
      String command =  apiRequest.getCommand();
      if ("skipUpdate".equals(command)) {
        updater.dismissConfirmation();
        return ResponseBody.ofJson(true);
      } 
      else if ("updateNow".equals(command)) {
        updater.scheduleUpdate();
        return ResponseBody.ofJson(true);
      }
      // Reached when neither command matched, including a null command, which the constant-first
      // equals calls handle without error.
      throw XRex.error("Unknown path '" + apiRequest.toString() + "'");
    } catch (IOException e) {
      throw XRex.error("IOException while handling command '" + apiRequest.toString() + "'", e);
    } catch (InterruptedException e) {
      throw XRex.error("InterruptedException while handling command '" + apiRequest.toString() + "'", e);
    }
  }
}
