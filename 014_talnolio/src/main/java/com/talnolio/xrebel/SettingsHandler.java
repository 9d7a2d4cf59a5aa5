/*
 * Accepts POSTed JSON settings and stores them, with the path segment choosing the kind: app
 * settings keyed by context, global or tutorial maps, the profiling trace flag, or hosted
 * configuration overrides. Each kind is parsed with a fresh Jackson ObjectMapper and handed to
 * SettingsManager or BackendUrlProvider. After app, global, tutorial and profiling saves, every
 * ConfigContributor is asked to reload its thresholds; hosted overrides skip that step. Each
 * successful save answers with Boolean.TRUE as JSON.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.ConfigContributor;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.ProfilingSettings;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

@Singleton
public class SettingsHandler implements RouteHandler {

  private static final Logger logger = LoggerFactory.getLogger("Settings");

  private final SettingsManager settingsStore;
  private final BackendUrlProvider hostedSettingsStore;
  /**
   * Contributors told to reload their thresholds after most saves; the injected set is kept by
   * reference and iterated on each notify.
   */
  private Set<ConfigContributor> listeners;

  @Inject
  public SettingsHandler(SettingsManager appSettingsStore, BackendUrlProvider hostedSettingsStore, Set<ConfigContributor> listeners) {
    this.settingsStore = appSettingsStore;
    this.hostedSettingsStore = hostedSettingsStore;
    this.listeners = listeners;
  }

  @Override
  public String getName() {
    return "settings";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {

    // Any method other than POST is a routing problem, thrown before the path is read.
    if (!request.getMethod().equals("POST")) {
      throw XRex.routingProblem(request.getMethod() + " method not allowed");
    }
    try {
      // Only exact lowercase segment names match, so a segment such as "App" falls to the error
      // naming the full path.
      String command = path.getSegment();
      if (command.equals("app")) {
        return saveAppSettings(context, request);
      } else if (command.equals("global")) {
        return saveGlobalSettings(request);
      } else if (command.equals("tutorial")) {
        return saveTutorialSettings(request);
      } else if (command.equals("profiling")) {
        return saveProfilingSettings(request);
      } else if (command.equals("hosted")) {
        return saveHostedSettings(request);
      } else {
        throw XRex.error("Unknown path '" + path.toString() + "'");
      }
    } catch (IOException e) {
      // IOExceptions from reading the body, or from Jackson in the global and tutorial handlers,
      // are rewrapped as XRex errors naming the path.
      throw XRex.error("IOException while handling command '" + path.toString() + "'", e);
    }
  }

  @SuppressWarnings("unchecked")
  private WebResponse saveHostedSettings(XrHttpIntegrationRequest request) {
    try {
      // Reads the whole body as text before parsing; any failure, including a body that is not a
      // JSON object, is reported as "Invalid settings JSON".
      String rawJson = IOUtils.toString(request.getReader());
      ObjectMapper mapper = new ObjectMapper();
      // The cast is unchecked, so the values are not verified to be strings here.
      Map<String, String> parsedJson = (Map<String, String>) mapper.readValue(rawJson, Map.class);
      this.hostedSettingsStore.overrideHostedConfig(parsedJson);
    } catch (Exception e) {
      throw XRex.error("Invalid settings JSON", e);
    }

    return WebResponse.ofJson(Boolean.TRUE);
  }

  private void notifyListeners() {
    for (ConfigContributor c : listeners) {
      c.loadThresholds();
    }
  }

  private WebResponse saveAppSettings(XrServletContext context, XrHttpIntegrationRequest request) throws IOException {
    // The settings are stored under a key that SettingsManager derives from both the servlet
    // context and the request.
    String contextPath = SettingsManager.contextKey(context, request);
    logger.info("Writing params for context " + contextPath);
    String rawJson = IOUtils.toString(request.getReader());
    logger.debug("Converting JSON to AppSettings - {}", rawJson);
    AppSettings settings = null;
    try {
      ObjectMapper mapper = new ObjectMapper();
      // Jackson returns null for a body of literal null, which the check below rejects; malformed
      // JSON throws instead.
      settings = mapper.readValue(rawJson, AppSettings.class);
      logger.debug("Successfully parsed AppSettings from JSON - {}", settings);
    } catch (IOException e) {
      throw XRex.error("Invalid settings JSON", e);
    }
    if (settings == null) {
      throw XRex.error("Settings is NULL");
    }
    settingsStore.putAppSettings(contextPath, settings);
    // Contributors reload only after the store has been updated, so they read the new values.
    notifyListeners();
    return WebResponse.ofJson(Boolean.TRUE);
  }

  @SuppressWarnings("unchecked")
  private WebResponse saveGlobalSettings(XrHttpIntegrationRequest request) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    // Parsed straight from the reader as an untyped map; a literal null body gives null and is
    // rejected.
    Map<String, Object> settingsData = (Map<String, Object>) mapper.readValue(request.getReader(), Map.class);
    if (settingsData == null) {
      throw XRex.error("Global settings are NULL");
    }
    logger.info("Saving user submitted settings: " + settingsData);
    settingsStore.putGlobalSettings(settingsData);
    notifyListeners();
    return WebResponse.ofJson(Boolean.TRUE);
  }

  @SuppressWarnings("unchecked")
  private WebResponse saveTutorialSettings(XrHttpIntegrationRequest request) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> settingsData = (Map<String, Object>) mapper.readValue(request.getReader(), Map.class);
    if (settingsData == null) {
      throw XRex.error("Tutorial settings are NULL");
    }
    logger.info("Saving tutorial settings: " + settingsData);
    // Stored through putTutorialSettings and followed by the same threshold reload as global
    // settings.
    settingsStore.putTutorialSettings(settingsData);
    notifyListeners();
    return WebResponse.ofJson(Boolean.TRUE);
  }

  private WebResponse saveProfilingSettings(XrHttpIntegrationRequest request) {
    ProfilingSettings ps;
    try {
      ObjectMapper mapper = new ObjectMapper();
      ps = mapper.readValue(request.getReader(), ProfilingSettings.class);
    } catch (IOException e) {
      // Parse failures here are reported with a fixed message and no cause attached.
      throw XRex.error("Profiling settings are not valid");
    }
    if (ps == null) {
      throw XRex.error("Profiling settings are NULL");
    }
    logger.info("Saving profiling submitted settings: " + ps);
    // Only the traceDataEnabled value of the parsed object is applied.
    settingsStore.setTraceDataEnabled(ps.traceDataEnabled);
    notifyListeners();
    return WebResponse.ofJson(Boolean.TRUE);
  }
}
