/*
 * Serves the init API endpoint, which returns in one JSON object the license, app, agent, global
 * and profiling settings, VM and environment info, formatted statistics, whether drilldown was
 * sent, and NPS info. service gathers each part from its collaborator on every call. It serializes
 * the map with an ObjectMapper built from the license at construction. collectStats flattens
 * statistics from StatsManager into string values using the shared decimal format.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.settings.SettingsManager;
import com.talnolio.xrebel.stats.DurationStats;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.stats.StatsSnapshot;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitHandler implements ApiEndpoint {

  private static final Logger log = LoggerFactory.getLogger("Init");

  private final LicenseService license;
  private final ModuleConfig vmInfoProvider;
  private final EnvironmentInfoCollector environmentProvider;
  private final StatsManager statsManager;
  private final UserSettings userSettings;
  private final ObjectMapper mapper;
  private final ModuleProvider drilldownSentProvider;
  private final AgentSettingsReader agentSettingsProvider;
  private final AgentServices npsProvider;
  private final DecimalFormat decimalFormat = createDecimalFormat();

  public InitHandler(LicenseService license,
                     ModuleConfig vmInfoProvider,
                     EnvironmentInfoCollector environmentProvider,
                     StatsManager statsManager,
                     UserSettings userSettings,
                     PropertySourceReader reader,
                     ModuleProvider drilldownSentProvider,
                     AgentServices npsProvider) {
    this.license = license;
    this.vmInfoProvider = vmInfoProvider;
    this.environmentProvider = environmentProvider;
    this.statsManager = statsManager;
    this.userSettings = userSettings;
    this.mapper = JsonMapperFactory.create(this.license);
    this.drilldownSentProvider = drilldownSentProvider;
    // Agent settings are read through a reader wrapping the given PropertySourceReader rather than
    // being passed in directly.
    this.agentSettingsProvider = new AgentSettingsReader(reader);
    this.npsProvider = npsProvider;
  }

  @Override
  public String getName() {
    return "init";
  }

  @Override
  public ResponseBody service(XrServletContext context, XrHttpServletRequest request,
                              ApiRequest x) {

    Map<String, Object> map = new HashMap<>();
    map.put("license", license.getLicense());
    map.put("appSettings", readAppSettings(context, request));
    map.put("agentSettings", agentSettingsProvider.read());
    map.put("globalSettings", userSettings.globalSettings);
    map.put("profilingSettings", userSettings.profilingSettings);
    map.put("vmInfo", vmInfoProvider.getVmInfo());
    map.put("environment", environmentProvider.collectInfo());
    map.put("stats", collectStats());
    map.put("drilldownSent", drilldownSentProvider.isDrilldownSent());
    map.put("nps", npsProvider.getNpsInfo());

    return ResponseBody.ofJson(map, mapper);
  }

  private AppSettings readAppSettings(XrServletContext context,
                                      XrHttpServletRequest request) {
    // Settings are looked up by the context key that SettingsManager derives from the servlet
    // context and request, and both the key and the result are logged at info. String.valueOf lets
    // a null result log as null.
    String contextKey = SettingsManager.buildContextKey(context, request);
    log.info("Reading parameters for context '{}'", contextKey);
    AppSettings settings = userSettings.appSettings.get(contextKey);
    log.info(String.valueOf(settings));
    return settings;
  }

  private Map<String, Object> collectStats() {
    StatsSnapshot snapshot = statsManager.loadAll();
    List<DurationStats> timings = snapshot.timings;
    Map<String, String> metadata = snapshot.metadata;

    Map<String, Object> map = new HashMap<>();
    for (DurationStats stat : timings) {
      // Names are normalised: for example, REQUEST_DURATION becomes request-duration, giving keys
      // request-duration-max and request-duration-avg.
      String name = stat.getName().toLowerCase().replace('_', '-');
      long max = stat.getMax();
      double mean = stat.getMean();
      // durations are converted from nanoseconds to milliseconds
      if (name.contains("duration")) {
        // Any stat whose name contains duration is scaled from nanoseconds to milliseconds. The
        // cast truncates the max, so 2,999,999 ns gives 2. A mean of 1,234,567.8 ns gives
        // 1.2345678, which is printed as 1.235.
        max = (long) (max / 1e6);
        mean = mean / 1e6;
      }

      map.put(name + "-max", decimalFormat.format(max));
      map.put(name + "-avg", decimalFormat.format(mean));
    }
    // Metadata entries are added last, so a metadata key equal to a generated stat key replaces
    // the formatted value.
    map.putAll(metadata);
    return map;
  }

  /**
   * The pattern prints at most three fraction digits and drops trailing zeros, so 2.5 prints as
   * 2.5 and 2.0 as 2. The separator is forced to a dot so the output does not depend on the
   * default locale.
   */
  private DecimalFormat createDecimalFormat() {
    DecimalFormat format = new DecimalFormat("0.###");
    DecimalFormatSymbols decimalFormatSymbols = format.getDecimalFormatSymbols();
    decimalFormatSymbols.setDecimalSeparator('.');
    format.setDecimalFormatSymbols(decimalFormatSymbols);
    return format;
  }

}
