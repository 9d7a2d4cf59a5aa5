/*
 * Sends license and launch analytics to an event sink, and only when the user's reporting setting
 * allows it. Server start and launch configuration are each reported at most once per instance,
 * guarded by compare-and-set flags. License activation is reported on every call. Each report
 * builds a property map from the license and the provider's extra entries, then queues or tracks
 * it and asks the sink to flush asynchronously. Launch parameters are the xrebel.* system
 * properties, leaving out xrebel.ide.* ones, and they are stored in preferences so an unchanged
 * string is not queued again.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class LicenseStore {

  private final RebelConfiguration configuration;
  private final PreferencesBridge preferences;
  private final EventSink client;
  private final UserSettings userSettings;

  private final Set<Map.Entry<String, Object>> extraEntries;
  private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

  /**
   * Flipped to true by the first successful compareAndSet; later calls from any thread see true
   * and return early.
   */
  private AtomicBoolean serverStartReported;
  private AtomicBoolean launchReported;

  @Inject
  public LicenseStore(RebelConfiguration configuration,
                      PreferencesBridge preferences,
                      UserSettings userSettings,
                      EventSink client,
                      ExtraPropertiesProvider extraPropertiesProvider) {
    this.configuration = configuration;
    this.preferences = preferences;
    this.userSettings = userSettings;
    this.client = client;

    // Read once at construction; every later report reuses this same entry set.
    this.extraEntries = extraPropertiesProvider.getProperties().entrySet();

    this.serverStartReported = new AtomicBoolean(false);
    this.launchReported = new AtomicBoolean(false);
  }

  public void reportServerStart(License license) {
    // Reporting is checked before the compareAndSet, so a call made while reporting is disabled
    // does not use up the single server-start report.
    if (!userSettings.isReportingEnabled() || !serverStartReported.compareAndSet(false, true)) {
      return;
    }

    Map<String, Object> properties = buildLicenseProperties(license, false);

    client.track(MixpanelEventName.SERVER_START, properties);
    client.flushAsync();
  }

  public void reportLicenseActivated(LicenseSourceKind source, License license) {
    if (!userSettings.isReportingEnabled()) {
      return;
    }

    // The SET map carries identifying license fields only when PII is enabled. The TRACK map never
    // carries them, but it does get the activation type and IDE name, with "unknown" when no IDE
    // name is configured.
    Map<String, Object> set = buildLicenseProperties(license, userSettings.isPIIEnabled());
    Map<String, Object> track = buildLicenseProperties(license, false);
    track.put("activation-type", source.toString());
    track.put("ide-name", configuration.ideName != null ? configuration.ideName : "unknown");
    client.enqueueSet(set);
    client.track(MixpanelEventName.LICENSE_ACTIVATED, track);
    client.flushAsync();

    // The uid is stored right after the flush is requested, without waiting for delivery.
    preferences.putString("licenseUid", license.getUid());
  }

  public void reportConfigureLaunch() {
    if (!userSettings.isReportingEnabled() || !launchReported.compareAndSet(false, true)) {
      return;
    }

    // The result is compared with the string stored under the event name by an earlier call. When
    // there is no earlier value or the strings differ, both a TRACK and a SET event are queued and
    // the new string replaces the stored one.
    String parameters = collectSystemProperties();
    String previousParameters = preferences.getString(MixpanelEventName.CONFIGURE_LAUNCH.toString());

    if (!sameParameters(parameters, previousParameters)) {
      client.enqueue(new LicenseEvent(MixpanelEventType.TRACK, MixpanelEventName.CONFIGURE_LAUNCH, buildProperty("parameters", parameters), true));
      client.enqueue(new LicenseEvent(MixpanelEventType.SET, MixpanelEventName.CONFIGURE_LAUNCH, buildProperty("launch-parameters", parameters), true));
      preferences.putString(MixpanelEventName.CONFIGURE_LAUNCH.toString(), parameters);
    }

    // Runs even when nothing new was queued, so anything already waiting in the sink is still
    // sent.
    client.flushAsync();
  }

  /**
   * With useFullReporting the map also gets license identity fields, with dates as yyyy-MM-dd, and
   * the install id when one is known. Type fields and extra entries are always added. Extra
   * entries go in last, so an extra key such as "lic.type" overwrites the license value.
   */
  private Map<String, Object> buildLicenseProperties(License license, boolean useFullReporting) {
    Map<String, Object> properties = new HashMap<String, Object>();

    if (useFullReporting) {
      properties.put("$email", license.getOrganization());

      properties.put("lic.name", license.getLicenseServerUrl());
      properties.put("lic.email", license.getOrganization());
      properties.put("lic.uid", license.getUid());
      properties.put("lic.valid-from", dateFormat.format(license.getValidFrom()));
      properties.put("lic.valid-until", dateFormat.format(license.getValidUntil()));
      properties.put("lic.order-id", license.getOrderId());
      properties.put("lic.zero-ids", String.valueOf(license.getZeroIds()));

      if (configuration.ideInstallId != null) {
        properties.put("installid", configuration.ideInstallId);
      }
    }

    properties.put("lic.type", license.getLicenseType());
    properties.put("lic.serverType", license.getLicenseTypeName());

    for (Map.Entry<String, Object> entry : extraEntries) {
      properties.put(entry.getKey(), entry.getValue());
    }

    return properties;
  }

  private Map<String, Object> buildProperty(String key, String value) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put(key, value);
    return properties;
  }

  /**
   * Joins the matching properties as lowercased key=value pairs with commas between them; the
   * separator starts out empty, so there is no leading comma. For example xrebel.Foo=Bar and
   * xrebel.ide.x=1 give "xrebel.foo=bar".
   */
  private String collectSystemProperties() {
    StringBuilder builder = new StringBuilder();
    String separator = "";
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      Object key = entry.getKey();
      // Both prefix checks lowercase the key first, so "XRebel.Foo" matches too, while
      // "XREBEL.IDE.x" is left out.
      if (isXRebelProperty(key) && !isIdeProperty(key)) {
        builder.append(separator);
        builder.append(formatProperty(entry.getKey(), entry.getValue()));
        separator = ",";
      }
    }
    return builder.toString();
  }

  /**
   * Two nulls count as equal and a single null as different. Otherwise both strings are turned
   * into sets of space-separated tokens, so token order and repeated tokens do not matter.
   */
  private boolean sameParameters(String parameters, String previousParameters) {
    if (parameters == null && previousParameters == null) {
      return true;
    }

    if (parameters == null || previousParameters == null) {
      return false;
    }

    return splitParameters(parameters).equals(splitParameters(previousParameters));
  }

  private Set<String> splitParameters(String parameters) {
    String[] splitted = parameters.split(" ");
    return new HashSet<String>(Arrays.asList(splitted));
  }

  private boolean isXRebelProperty(Object key) {
    return key != null && key.toString().toLowerCase(Locale.ENGLISH).startsWith("xrebel.");
  }

  private boolean isIdeProperty(Object key) {
    return key != null && key.toString().toLowerCase(Locale.ENGLISH).startsWith("xrebel.ide.");
  }

  private String formatProperty(Object key, Object value) {
    StringBuilder builder = new StringBuilder();

    // A null value becomes empty text, so the pair reads "key=".
    String valueStr = value == null ? "" : value.toString();

    String valueCosmetics = valueStr.toLowerCase(Locale.ENGLISH);

    builder.append(key.toString().toLowerCase(Locale.ENGLISH))
      .append("=")
      .append(valueCosmetics);
    return builder.toString();
  }
}
