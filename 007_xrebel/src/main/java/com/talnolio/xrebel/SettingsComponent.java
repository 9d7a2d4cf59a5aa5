/*
 * Handles POSTs to the "settings" endpoint and picks an action by sub-path: app, global,
 * profiling, purgeUserSettings or hosted. The app, global, profiling and hosted actions parse the
 * request body as JSON, while purge reads no body. Each action answers JSON true when it succeeds.
 * Every action that changes the settings store then calls each injected ConfigurationListener. The
 * hosted action instead passes its map to BackendUrlProvider and notifies no listeners. Other HTTP
 * methods and unknown sub-paths raise errors.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.ConfigurationListener;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.ProfilingSettings;
import com.talnolio.xrebel.settings.SettingsManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@Singleton
public class SettingsComponent implements ApiEndpoint {

  private static final Logger log = LoggerFactory.getLogger("Settings");

  private final SettingsManager settingsStore;
  private final BackendUrlProvider hostedSettings;

  /**
   * The listener set is optional. With no bindings it stays empty, and notifyListeners then does
   * nothing.
   */
  @Inject(optional = true)
  private Set<ConfigurationListener> listeners = Collections.emptySet();

  @Inject
  public SettingsComponent(SettingsManager settingsStore, BackendUrlProvider hostedSettings) {
    this.settingsStore = settingsStore;
    this.hostedSettings = hostedSettings;
  }


  @Override
  public String getName() {
    return "settings";
  }

  @Override
  public ResponseBody service(XrServletContext ctx, XrHttpServletRequest request, ApiRequest apiRequest) throws IOException {
    // The method is compared with "POST" case-sensitively, and any other method is rejected before
    // the sub-path is read.
    if (!request.getMethod().equals("POST")) {
      throw XRex.routingProblem(request.getMethod() + " method not allowed");
    }
    try {
      String param = apiRequest.getSubPath();
      if (param.equals("app")) {
        return saveAppSettings(ctx, request);
      } else if (param.equals("global")) {
        return saveGlobalSettings(request);
      } else if (param.equals("profiling")) {
        return saveProfilingSettings(request);
      } else if (param.equals("purgeUserSettings")) {
        return purgeUserSettings();
      } else if (param.equals("hosted")) {
        return saveHostedSettings(request);
      } else {
        throw XRex.error("Unknown path '" + apiRequest.toString() + "'");
      }
    } catch (IOException e) {
      throw XRex.error("IOException while handling command '" + apiRequest.toString() + "'", e);
    }
  }

  /**
   * Reads the whole body, parses it into an untyped map and passes that to overrideConfig. Any
   * failure, including one thrown by overrideConfig, becomes "Invalid settings JSON".
   */
  @SuppressWarnings("unchecked")
  private ResponseBody saveHostedSettings(XrHttpServletRequest request) {
    try {
      String json = StreamUtils.readAll(request.getReader());
      Map<String, Object> settings = new ObjectMapper().readValue(json, Map.class);
      hostedSettings.overrideConfig(settings);
    } catch (Exception e) {
      throw XRex.error("Invalid settings JSON", e);
    }
    return ResponseBody.ofJson(true);
  }

  /**
   * Resets the store and then notifies listeners, the same way a save does.
   */
  private ResponseBody purgeUserSettings() {
    log.info("Going to purge user settings");
    settingsStore.resetSettings();

    notifyListeners();

    return ResponseBody.ofJson(true);
  }

  /**
   * Listeners run one after another on the request thread, so an exception from one skips the rest
   * and fails the request.
   */
  private void notifyListeners() {
    for (ConfigurationListener listener : listeners) {
      listener.configurationChanged();
    }
  }

  /**
   * Settings are stored under a key built from the servlet context and the request. The body is
   * read into a string first so that it can be logged at debug level before parsing. A body that
   * is the JSON literal null parses to null, which the check below rejects.
   */
  private ResponseBody saveAppSettings(XrServletContext ctx, XrHttpServletRequest request) throws IOException {
    final String id = SettingsManager.buildContextKey(ctx, request);
    log.info("Writing params for context " + id);

    String json = StreamUtils.readAll(request.getReader());
    log.debug("Converting JSON to AppSettings - {}", json);

    AppSettings params;
    try {
      params = new ObjectMapper().readValue(json, AppSettings.class);

      log.debug("Successfully parsed AppSettings from JSON - {}", params);
    } catch (IOException e) {
      throw XRex.error("Invalid settings JSON", e);
    }

    if (params == null) {
      throw XRex.error("Settings is NULL");
    }

    settingsStore.putAppSettings(id, params);

    notifyListeners();

    return ResponseBody.ofJson(true);
  }

  /**
   * Parses directly from the reader, so a parse error reaches service as an IOException. A null
   * map is rejected, and the full map is logged at info level before it is stored.
   */
  @SuppressWarnings("unchecked")
  private ResponseBody saveGlobalSettings(XrHttpServletRequest request) throws IOException {
    Map<String, Object> settings = new ObjectMapper().readValue(request.getReader(), Map.class);

    if (settings == null) {
      throw XRex.error("Global settings are NULL");
    }

    log.info("Saving user submitted settings: " + settings);
    settingsStore.setGlobalSettings(settings);

    notifyListeners();

    return ResponseBody.ofJson(true);
  }

  /**
   * Any parse error becomes "Profiling settings are not valid", and a null result (a JSON null
   * body) is rejected before the settings are stored and listeners are told.
   */
  private ResponseBody saveProfilingSettings(XrHttpServletRequest request) {

    ProfilingSettings params;

    try {
      params = new ObjectMapper().readValue(request.getReader(), ProfilingSettings.class);
    } catch (IOException e) {
      throw XRex.error("Profiling settings are not valid");
    }

    if (params == null) {
      throw XRex.error("Profiling settings are NULL");
    }

    log.info("Saving profiling submitted settings: " + params);
    settingsStore.setProfilingSettings(params);

    notifyListeners();

    return ResponseBody.ofJson(true);
  }
}
